/*
 * Lets the player edit the profile: a nickname typed into a filtered text field, and an avatar
 * taken from a camera app or picked from a gallery. loadScaledAvatar decodes the picked image at a
 * small size. drawFramedAvatar then draws it into a rounded frame with the nickname on a dark
 * strip at the bottom, and the result is shown on the avatar button. view redraws that preview
 * when the text colour or nickname changes. accept saves the name and avatar through PlayerInfo
 * and raises the static profileChanged flag, while onResume shows win and defeat stats read from
 * the default shared preferences.
 */
package con.andraft.durak;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import con.andraft.durak.dialog.PlayerInfo;
import con.andraft.durak.views.ColorPickerView;
import con.andraft.durakrus.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class OptionsActivity extends Activity {
	private Button avatarButton;
	/**
	 * scaledAvatar holds the decoded image, which drawFramedAvatar also stores in sourceBitmap.
	 * Its return value is framedBitmap, which becomes avatarBitmap, so these four fields can name
	 * just two bitmaps.
	 */
	private Bitmap scaledAvatar = null, sourceBitmap = null, framedBitmap = null, avatarBitmap = null;

	/**
	 * savedSign and signColor hold the nickname and text colour of the last drawn preview, and
	 * view compares against them to decide whether to redraw.
	 */
	private String savedSign;
	private int signColor = Color.WHITE;
	/**
	 * Set once an image result arrives; accept writes the avatar only when this is true.
	 */
	private boolean avatarChanged = false;

	/**
	 * Static, so the value outlives this screen; accept sets profileChanged to true and nothing in
	 * this class sets it back.
	 */
	public static boolean profileChanged = false;
	public static boolean optionsChanged = false;

	EditText signInput;
	private RelativeLayout chooserLayout, previewLayout;
	private ColorPickerView colorPicker;
	private TextView winsView, defeatsView, percentView, recordView;

	private SharedPreferences prefs;

	/**
	 * Stretches each axis separately to exactly maxSize by maxSize, so a 125x100 input with
	 * maxSize 80 becomes 80x80 and its aspect ratio is not kept.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
		int sourceWidth = bitmap.getWidth();
		int sourceHeight = bitmap.getHeight();
		float xScale = (float) maxSize / sourceWidth;
		float yScale = (float) maxSize / sourceHeight;

		Matrix matrix = new Matrix();
		matrix.postScale(xScale, yScale);

		return Bitmap.createBitmap(bitmap, 0, 0, sourceWidth, sourceHeight, matrix, false);
	}

	/**
	 * Returns the text unchanged when it is narrower than width. Otherwise it drops trailing
	 * characters until the text measures at most width minus 20 pixels, then appends an ellipsis
	 * in that room. With width 80, a long nickname is cut to 60 pixels or less before the dots are
	 * added.
	 */
	private String ellipsizeText(String input, Paint paint, int width) {
		// Measure the width of a given string
		if (paint.measureText(input) < (width))
			return input;
		while (paint.measureText(input) > (width - 20)) {
			input = input.substring(0, input.length() - 1);
		}
		return input + "...";

	}

	/**
	 * Releases each bitmap field that is still set and nulls it. accept nulls avatarBitmap and
	 * framedBitmap beforehand, so the avatar handed to PlayerInfo is not recycled here.
	 */
	private void recycleBitmaps() {
		if (scaledAvatar != null) {
			scaledAvatar.recycle();
			scaledAvatar = null;
		}
		if (avatarBitmap != null) {
			avatarBitmap.recycle();
			avatarBitmap = null;
		}
		if (framedBitmap != null) {
			framedBitmap.recycle();
			framedBitmap = null;
		}
		if (sourceBitmap != null) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}

	}

	/**
	 * Draws source into a new framedBitmap of the same size and returns it. It records color and
	 * the current nickname in signColor and savedSign so that view can tell when a redraw is due.
	 * The nickname comes from the text field when it exists, otherwise from savedSign.
	 */
	private Bitmap drawFramedAvatar(Bitmap source, int color) {
		signColor = color;
		if (signInput != null)
			savedSign = signInput.getText().toString();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		framedBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(18);
		paint.setStyle(Paint.Style.STROKE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.argb(100, 0, 0, 0));

		sourceBitmap = source;

		synchronized (framedBitmap) {
			Canvas canvas = new Canvas(framedBitmap);

			Path clipPath = new Path();
			float[] radii = { 20, 20, 20, 20, 20, 20, 20, 20, 20 };
			// The clip rectangle uses the width for both sides, giving a square frame that matches
			// the 80x80 avatars made by loadScaledAvatar.
			RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getWidth());
			clipPath.addRoundRect(rect, radii, Path.Direction.CCW);
			// Clipping first cuts the white fill and the picture drawn after it to the rounded
			// corners.
			canvas.clipPath(clipPath, Region.Op.INTERSECT);

			// закрашиваем round rect
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFFFFFFFF);
			canvas.drawRoundRect(rect, 20, 20, paint);

			// рисуем картинку
			canvas.drawBitmap(sourceBitmap, 0, 0, stroke);

			paint.setColor(Color.argb(100, 0, 0, 0));
			// x is the centre for the centre-aligned text, since height equals width for the
			// square avatar. y puts the baseline 4 pixels above the bottom, inside the 20-pixel
			// strip.
			int x = canvas.getHeight() / 2;
			int y = canvas.getHeight() - 4;

			// A semi-transparent black band across the bottom 20 pixels sits behind the nickname.
			canvas.drawRect(0, canvas.getHeight() - 20, canvas.getWidth(), canvas.getHeight(), paint);

			paint.setColor(color);

			// рисуем ник
			if (signInput != null)
				canvas.drawText(ellipsizeText(signInput.getText().toString(), paint, source.getWidth()), x, y, paint);
			else
				canvas.drawText(ellipsizeText(savedSign, paint, source.getWidth()), x, y, paint);
		}
		return framedBitmap;
	}

	/**
	 * Shows avatarBitmap as the button's left drawable, or the unknown placeholder when there is
	 * none.
	 */
	private void updateAvatarButton() {

		if (avatarBitmap != null) {
			avatarButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), avatarBitmap), null,
					null, null);

		} else {
			avatarButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.unknown), null,
					null, null);
		}
	}

	/**
	 * Decodes in two passes. The first pass reads bounds only. The second decodes with the largest
	 * power-of-two sample size that keeps both sides at least maxSize + 5. For 1000x800 and
	 * maxSize 80, the sample size is 8, giving 125x100, which is then scaled to 80x80. Returns
	 * null if the URI cannot be opened or read.
	 */
	public Bitmap loadScaledAvatar(Uri imageUri, int maxSize) {

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(imageUri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			int sampleSize = 1;
			maxSize = maxSize + 5;

			while ((options.outWidth / sampleSize / 2 >= maxSize) && (options.outHeight / sampleSize / 2 >= maxSize)) {
				sampleSize *= 2;
			}

			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;

			in = getContentResolver().openInputStream(imageUri);
			Bitmap firstScaledAvatar = BitmapFactory.decodeStream(in, null, options);
			in.close();

			return scaleBitmap(firstScaledAvatar, maxSize - 5);

		} catch (IOException error) {
			return null;
		}
	}

	/**
	 * Marks the profile changed if the nickname differs. When a new avatar was picked and could be
	 * read, it writes the avatar as avatar.png in app-private storage before handing it to PlayerInfo.
	 */
	public void accept(View v) {

		if (!signInput.getText().toString().equals(PlayerInfo.getInstance().getName())) {
			profileChanged = true;
			PlayerInfo.getInstance().setName(signInput.getText().toString());
		}

		if (avatarChanged && avatarBitmap != null) {
			FileOutputStream stream = null;

			try {
				stream = openFileOutput("avatar.png", Context.MODE_PRIVATE);
			} catch (FileNotFoundException error) {
				error.printStackTrace();
			}
			// PNG is lossless, so the quality argument of 100 has no effect; the file goes to
			// app-private storage.
			avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			try {
				stream.close();
			} catch (IOException error) {
				error.printStackTrace();
			}
			PlayerInfo.getInstance().setAvatar(avatarBitmap);
			// PlayerInfo keeps the bitmap, so this screen no longer recycles it.
			framedBitmap = null;
			avatarBitmap = null;
			profileChanged = true;
		}

		finish();
	}

	public void cancel(View v) {

		finish();
	}

	private Uri avatarUri;

	/**
	 * Opens one chooser with the gallery GET_CONTENT intent as its main target, plus one capture
	 * intent per installed camera activity. Each capture intent is told to write its photo to a
	 * fixed file in an avatars folder on external storage, and avatarUri keeps that file's URI for
	 * onActivityResult. Request code 1 matches the case handled there.
	 */
	public void changeavatar(View view) {

		String cachePath = Environment.getExternalStorageDirectory() + File.separator + "avatars" + File.separator;
		File path = new File(cachePath);
		path.mkdirs();
		File file = new File(path, "lalka");
		avatarUri = Uri.fromFile(file);

		List<Intent> cameraIntents = new ArrayList<Intent>();
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
		for (ResolveInfo res : listCam) {
			String packageName = res.activityInfo.packageName;
			Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, avatarUri);
			cameraIntents.add(intent);
		}

		Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Chooser of filesystem options.
		Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

		// Add the camera options.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));

		startActivityForResult(chooserIntent, 1);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:

			// A cancelled pick leaves the current avatar and both layouts untouched.
			if (resultCode == Activity.RESULT_OK) {
				avatarChanged = true;
				chooserLayout.setVisibility(View.GONE);
				previewLayout.setVisibility(View.VISIBLE);
				Uri imageUri = null;
				boolean isCamera;
				// A camera app that writes to EXTRA_OUTPUT may return no data intent, so a null
				// result is treated as a photo. A result with no action counts as a gallery pick.
				if (data == null) {
					isCamera = true;
				} else {
					String action = data.getAction();
					if (action == null) {
						isCamera = false;
					} else {
						isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
					}
				}

				if (isCamera) {
					// When external storage is mounted, the photo is in avatarUri's file.
					// Otherwise the newest image by DATE_TAKEN is looked up in MediaStore, and its
					// file path from column 1 (DATA) is used.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						imageUri = avatarUri;
					} else {
						String[] projection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
								MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
								MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.MIME_TYPE };
						final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								projection, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
						imageUri = cursor.moveToFirst() ? Uri.fromFile(new File(cursor.getString(1))) : null;
						cursor.close();

					}
				} else {
					imageUri = data == null ? null : data.getData();
				}
				// Falls back to the camera file when no URI could be found.
				if (imageUri == null) {
					imageUri = avatarUri;
				}
				// loadScaledAvatar returns null on read errors, which makes drawFramedAvatar
				// throw. Any such exception ends in a toast rather than a crash.
				try {
					scaledAvatar = loadScaledAvatar(imageUri, 80);
					avatarBitmap = drawFramedAvatar(scaledAvatar, 0xFFFFFFFF);
					updateAvatarButton();
				} catch (Exception e) {
					Toast.makeText(this, getResources().getString(R.string.weightAva), Toast.LENGTH_LONG).show();
				}
			}

			break;
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A failed view lookup surfaces as a NullPointerException, which closes the screen instead
		// of leaving it half set up.
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.activity_options);
			avatarButton = (Button) this.findViewById(R.id.changeAvatar);
			// Touching outside the window closes the screen, just as cancel does.
			this.setFinishOnTouchOutside(true);

			savedSign = PlayerInfo.getInstance().getName().toString();
			Typeface.createFromAsset(getAssets(), "fonts/Boncegro.ttf");

			colorPicker = (ColorPickerView) this.findViewById(R.id.colorPickerView);
			NicknameFilter filter = new NicknameFilter(this);
			signInput = (EditText) this.findViewById(R.id.sign);
			signInput.setFilters(new InputFilter[] { filter });
			signInput.setText(savedSign);

			winsView = (TextView) this.findViewById(R.id.win);

			defeatsView = (TextView) this.findViewById(R.id.defeats);
			percentView = (TextView) this.findViewById(R.id.procent);
			recordView = (TextView) this.findViewById(R.id.record);

			chooserLayout = (RelativeLayout) this.findViewById(R.id.layout_for_hidden1);
			previewLayout = (RelativeLayout) this.findViewById(R.id.layout_for_hidden2);

		} catch (NullPointerException e) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		// Stats are read again on every resume, so they include games finished since the screen
		// was created. The record defaults to PlayerInfo's score when none is stored.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int win = prefs.getInt("win", 0);
		int defeats = prefs.getInt("defeats", 0);
		int record = prefs.getInt("record", PlayerInfo.getInstance().getScore());
		// The win rate is a percentage, with a guard for zero games; 3 wins and 1 defeat give 3 /
		// 4 * 100 = 75.00.
		float procent = win + defeats == 0 ? 0 : (float) win / (float) (defeats + win) * 100;
		winsView.setText(win + "");
		defeatsView.setText(defeats + "");

		percentView.setText(String.format("%.2f", procent));
		recordView.setText(record + "");
		Log.d("myLogs", "record:" + record);

		super.onResume();
	}

	/**
	 * Bitmaps are freed when the screen is destroyed, so that a return to it still shows and stores
	 * the avatar.
	 */
	@Override
	protected void onDestroy() {
		recycleBitmaps();
		super.onDestroy();
	}

	/**
	 * With no picked image, clears the preview back to the placeholder. Otherwise it redraws only
	 * when the picker colour or the nickname differs from the last drawn ones.
	 */
	public void view(View v) {
		if (scaledAvatar == null) {
			avatarBitmap = null;
			updateAvatarButton();
		} else if (signColor != colorPicker.getColor() || !signInput.getText().toString().equals(savedSign)) {
			avatarBitmap = drawFramedAvatar(scaledAvatar, colorPicker.getColor());
			updateAvatarButton();
		}

	}

}
