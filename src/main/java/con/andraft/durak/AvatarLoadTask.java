/*
 * Loads one player's avatar off the UI thread and hands it to a seat view. doInBackground calls
 * loadAvatar, which stores a bitmap on the PlayerInfo it was given. onPostExecute then passes that
 * same profile to showUser on the UI thread, which sets it on the UserView.
 */
package con.andraft.durak;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import con.andraft.durak.dialog.PlayerInfo;
import con.andraft.durak.views.user.UserView;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class AvatarLoadTask extends AsyncTask
{
	final SingleGameActivity activity;
	private PlayerInfo profile;
	private UserView userView;

	public AvatarLoadTask(SingleGameActivity activity, UserView uv, PlayerInfo pi, int seat)
	{
		this.activity = activity;
		this.profile = pi;
		this.userView = uv;
	}

	protected PlayerInfo loadAvatar(String... args)
	{
		String path = "http://avatars.example/images/avatar/" + this.profile.getGoogleId() + ".png";
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response;

		try
		{
			response = httpclient.execute(new HttpGet(path));
			// A 404 gives the bundled unknown drawable and skips any further fetch. Any other
			// status closes this response's body, and the image is then read a second time from
			// the same path through URL.openStream.
			if (response.getStatusLine().getStatusCode() == 404)
			{
				this.profile.setAvatar(BitmapFactory.decodeResource(activity.getResources(), con.andraft.durakrus.R.drawable.unknown));
				response.getEntity().getContent().close();
				return this.profile;
			}
			response.getEntity().getContent().close();
			InputStream in = new URL(path).openStream();
			// BitmapFactory.decodeStream returns null when the bytes are not a decodable image,
			// and that null is stored as it is.
			Bitmap bit = BitmapFactory.decodeStream(in);
			in.close();
			this.profile.setAvatar(bit);
		}
		catch (Exception e)
		{
			// An exception from either request or from decoding also falls back to the unknown
			// drawable.
			e.printStackTrace();
			this.profile.setAvatar(BitmapFactory.decodeResource(activity.getResources(), con.andraft.durakrus.R.drawable.unknown));
		}
		return this.profile;
	}

	protected void showUser(PlayerInfo result)
	{
		this.userView.setUser(result);
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		return loadAvatar();
	}

	@Override
	protected void onPostExecute(Object result)
	{
		showUser((PlayerInfo) result);
	}
}
