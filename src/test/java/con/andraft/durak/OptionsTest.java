/*
 * Drives the options screen under Robolectric: each test starts OptionsActivity or the table list
 * through Apps and feeds it a picture by registering a PNG with the shadow content resolver and
 * calling onActivityResult directly. It then checks what accept, cancel or view leave in four
 * places: the PlayerInfo singleton, the static profileChanged flag, the private avatar.png file
 * and the avatar button. All of these and the default shared preferences outlive a single test, so
 * player() resets them before each test and stop() ends the started activities after it.
 * Statistics are read from the preference keys win, defeats and record.
 */
package con.andraft.durak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import con.andraft.durak.dialog.PlayerInfo;
import con.andraft.durakrus.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** The options screen. Native graphics draw the avatar's frame as a device does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest {
    /**
     * Puts every piece of shared state the tests assert on back to a known start: name Vasya,
     * score 300, no avatar, the flag cleared, no stored file and empty preferences. commit()
     * rather than apply() makes the clear land before the test reads preferences.
     */
    @Before
    public void player() {
        PlayerInfo.getInstance().setName("Vasya");
        PlayerInfo.getInstance().setScore(300);
        PlayerInfo.getInstance().setAvatar(null);
        OptionsActivity.profileChanged = false;
        RuntimeEnvironment.getApplication().deleteFile("avatar.png");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    /**
     * Leaves teardown of every activity started through Apps to that helper, so screens from one
     * test are not driven by the next.
     */
    @After
    public void stop() {
        Apps.stopAll();
    }

    /**
     * Builds a PNG of a solid blue bitmap of the given size. The quality of 100 has no effect for
     * lossless PNG, so decoding gives back exactly these blue pixels.
     */
    private static byte[] picture(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * Index 0 of getCompoundDrawables is the left drawable of the change-avatar button, and the
     * cast assumes the screen put a BitmapDrawable there.
     */
    private static Bitmap avatarOnButton(OptionsActivity options) {
        return ((BitmapDrawable) ((Button) options.findViewById(R.id.changeAvatar)).getCompoundDrawables()[0]).getBitmap();
    }

    private static OptionsActivity options() {
        return Apps.start(OptionsActivity.class, null);
    }

    /**
     * Plays the gallery picker's part with a 1000×800 picture. The supplier lambda makes a fresh
     * stream on each open, and request code 1 with a data Uri is handed straight to
     * onActivityResult.
     */
    private static OptionsActivity withGalleryAvatar() {
        OptionsActivity options = options();
        Uri gallery = Uri.parse("content://media/external/images/media/7");
        byte[] png = picture(1000, 800);
        shadowOf(options.getContentResolver()).registerInputStreamSupplier(gallery, () -> new ByteArrayInputStream(png));
        options.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(gallery));
        return options;
    }

    @Test
    public void theAvatarButtonOfTheListOpensOptionsAndAcceptStoresNameAndAvatar() throws Exception {
        TableChoiseActivity list = Apps.start(TableChoiseActivity.class, null);
        list.findViewById(R.id.profilImageView1).performClick();
        // Only the class of the started intent is checked; the test then starts its own
        // OptionsActivity instead of the recorded one.
        assertEquals(OptionsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        OptionsActivity options = withGalleryAvatar();
        assertEquals(View.VISIBLE, options.findViewById(R.id.layout_for_hidden2).getVisibility());
        options.signInput.setText("Petya");
        options.accept(null);
        assertTrue(options.isFinishing());
        assertEquals("Petya", PlayerInfo.getInstance().getName());
        // accept must raise the flag, write a non-empty file and give PlayerInfo the very bitmap
        // shown on the button; assertSame checks identity, not equal pixels.
        assertTrue(OptionsActivity.profileChanged);
        assertTrue(options.getFileStreamPath("avatar.png").length() > 0);
        assertSame(avatarOnButton(options), PlayerInfo.getInstance().getAvatar());
    }

    @Test
    public void anAvatarOutlastsLeavingTheScreenAndStaysOnTheListOnceAccepted() {
        TableChoiseActivity list = Apps.start(TableChoiseActivity.class, null);
        // The list is paused and stopped as it would be behind the options screen, then resumed
        // later so its avatar view is drawn again.
        Apps.controller(list).pause().stop();
        OptionsActivity options = withGalleryAvatar();
        // A full stop and restart cycle must keep the picked avatar usable; the draw that follows
        // would throw if its bitmap had been recycled.
        Apps.controller(options).pause().stop().restart().start().resume();
        // Drawing a recycled bitmap throws, as on a device.
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        options.findViewById(R.id.changeAvatar).draw(canvas);
        options.accept(null);
        assertTrue(options.getFileStreamPath("avatar.png").length() > 0);
        Apps.controller(list).restart().start().resume();
        // Destroying the options screen after accept must not recycle the bitmap the list now
        // shows; drawing the list's avatar proves it.
        Apps.controller(options).pause().stop().destroy();
        list.findViewById(R.id.profilImageView1).draw(canvas);
    }

    @Test
    public void aPictureThatCannotBeReadLeavesTheAvatarAsItWas() {
        OptionsActivity options = options();
        Uri gallery = Uri.parse("content://media/external/images/media/8");
        // Three bytes are no image, so decoding fails. accept must still finish, write no file and
        // set no avatar.
        shadowOf(options.getContentResolver()).registerInputStreamSupplier(gallery, () -> new ByteArrayInputStream(new byte[] {1, 2, 3}));
        options.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(gallery));
        options.accept(null);
        assertTrue(options.isFinishing());
        assertFalse(options.getFileStreamPath("avatar.png").exists());
        assertNull(PlayerInfo.getInstance().getAvatar());
    }

    @Test
    public void cancelLeavesNameAndAvatar() {
        OptionsActivity options = withGalleryAvatar();
        options.signInput.setText("Petya");
        // cancel drops both the edited name and the picked picture: the name stays as player() set
        // it, the flag stays false and no file appears.
        options.cancel(null);
        assertTrue(options.isFinishing());
        assertEquals("Vasya", PlayerInfo.getInstance().getName());
        assertFalse(OptionsActivity.profileChanged);
        assertFalse(options.getFileStreamPath("avatar.png").exists());
    }

    @Test
    public void nicknameFilterRefusesHashSpaceAndAnEleventhCharacter() {
        EditText sign = options().signInput;
        // Each append is one insertion through the filter. An insertion containing '#' or a space
        // is refused whole, so neither "Va#" nor "s a" adds anything.
        sign.setText("");
        sign.getText().append("Va#");
        sign.getText().append("s a");
        assertEquals("", sign.getText().toString());
        // Fourteen single-character inserts: when the eleventh arrives the text has 10 characters
        // and it is kept; from the twelfth on the text has 11 and each is refused.
        for (char c : "Aleksandrovich".toCharArray()) sign.getText().append(String.valueOf(c));
        // Only the length before the insertion is checked: an eleventh character still fits.
        assertEquals("Aleksandrov", sign.getText().toString());
        // A deletion inserts nothing, so the filter lets it through, leaving 10 characters.
        sign.getText().delete(0, 1);
        assertEquals("leksandrov", sign.getText().toString());
    }

    @Test
    public void anAvatarIsScaledTo80AndItsLabelRedrawnOnlyForANewColourOrName() {
        OptionsActivity options = withGalleryAvatar();
        Bitmap framed = avatarOnButton(options);
        // A 1000×800 source ends as an 80×80 bitmap on the button.
        assertEquals(80, framed.getWidth());
        assertEquals(80, framed.getHeight());
        // Rounded corners are cut away; the picture fills the middle.
        assertEquals(0, Color.alpha(framed.getPixel(0, 0)));
        assertEquals(Color.BLUE, framed.getPixel(40, 30));
        // With colour and name unchanged, view keeps the same bitmap object, which shows no redraw
        // happened.
        options.view(null);
        assertSame(framed, avatarOnButton(options));

        View picker = options.findViewById(R.id.colorPickerView);
        // A touch at (128, 20) on the colour picker selects another colour, after which view must
        // build a new bitmap.
        picker.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 128, 20, 0));
        options.view(null);
        Bitmap recoloured = avatarOnButton(options);
        assertNotSame(framed, recoloured);
        // Changing only the name is enough to build yet another bitmap.
        options.signInput.setText("Kolya");
        options.view(null);
        assertNotSame(recoloured, avatarOnButton(options));
    }

    @Test
    public void theCamerasPictureBecomesTheAvatar() throws Exception {
        // External storage is marked mounted before the screen starts; the photo below is written
        // under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        OptionsActivity options = options();
        options.changeavatar(null);
        Intent chooser = shadowOf(options).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // No directory is created here, so avatars must already exist under external storage when
        // the file is opened; it is written after the chooser has started.
        File photo = new File(Environment.getExternalStorageDirectory(), "avatars/lalka");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(picture(640, 480));
        }
        // A camera result carries no data Intent, so null is passed. The 640×480 picture written
        // above must come back scaled to 80 wide.
        options.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(80, avatarOnButton(options).getWidth());
    }

    @Test
    public void statisticsShowWinsDefeatsPercentageAndRecord() {
        TextView percent = options().findViewById(R.id.procent);
        // With empty preferences there are no games, and the percentage shows 0.00 instead of a
        // division result.
        assertEquals("0.00", percent.getText().toString());
        // With no stored record, the field shows the score of 300 set in player(); a separate
        // activity is started for this check.
        assertEquals("300", ((TextView) Apps.start(OptionsActivity.class, null).findViewById(R.id.record)).getText().toString());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("win", 3).putInt("defeats", 1).putInt("record", 700).commit();
        // A fresh activity is started after the commit so that the new preference values are read
        // when the screen is created.
        OptionsActivity options = options();
        assertEquals("3", ((TextView) options.findViewById(R.id.win)).getText().toString());
        assertEquals("1", ((TextView) options.findViewById(R.id.defeats)).getText().toString());
        // The percentage is wins over all games, 3 / (3 + 1) = 75, shown with two decimals.
        assertEquals("75.00", ((TextView) options.findViewById(R.id.procent)).getText().toString());
        assertEquals("700", ((TextView) options.findViewById(R.id.record)).getText().toString());
    }
}
