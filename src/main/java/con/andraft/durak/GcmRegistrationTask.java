/*
 * Registers the device for push messages and syncs the player's profile with the game server in
 * the background. syncWithServer first builds the avatar upload URL, then fetches an InstanceID
 * token and stores it in PlayerInfo. It then sends a PUT with id, name, score, hash, version code
 * and that token, and finally uploads avatar.png when OptionsActivity.profileChanged is set. The
 * outcome is kept in the static optionsChanged and profileChanged flags, not in the return value,
 * which is always null.
 */
package con.andraft.durak;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import con.andraft.durak.dialog.PlayerInfo;
import con.andraft.durakrus.R;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Регистрация клиента в gcm/обновление его данных и проверка/экспорт аватара, если необходимо
 */
class GcmRegistrationTask extends AsyncTask<String, Void, String> {
	
	private GoogleCloudMessaging gcmInstance;
	private final String senderId;
	
	final TableChoiseActivity activity;
	
	GcmRegistrationTask(TableChoiseActivity activity){
		super();
		this.activity=activity;
		this.senderId="YOUR_GCM_SENDER_ID";		
	}
	
	protected  String  syncWithServer(String... params){
		final DefaultHttpClient client=new DefaultHttpClient();
		final DefaultHttpClient fileClient=new DefaultHttpClient();
		// Stays null when MD5 is unavailable; the path ends with the md5 of the Google id, score
		// and a fixed suffix, the same hash the PUT sends.
		String avatarUploadUrl=null;
		try{
			avatarUploadUrl="http://www.cardgame.example/durak/rest/x/"+PlayerInfo.getInstance().getGoogleId()+"/" 
					+PlayerInfo.getInstance().getScore()+"/"+activity.md5(PlayerInfo.getInstance().getGoogleId()
					+""+PlayerInfo.getInstance().getScore()+"art");
			}catch(NoSuchAlgorithmException  nsa){
				nsa.printStackTrace();
			}
		
				try {
		if(gcmInstance==null){
		gcmInstance = GoogleCloudMessaging.getInstance(activity.getApplicationContext());
		}
		
		String registrationId=null;
			// The sender id comes from the string resource; on IOException PlayerInfo keeps
			// whatever registration id it already had and the PUT still runs.
			registrationId= InstanceID.getInstance(activity).getToken(activity.getString(R.string.senderId), "GCM", null);

		PlayerInfo.getInstance().setRegistrationId(registrationId);
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		
try{
		// The name is URI-encoded because it becomes a path segment; a 200 clears optionsChanged
		// and any other status sets it.
		if(client.execute(new HttpPut("http://www.cardgame.example/durak/rest/x/"+PlayerInfo.getInstance().getGoogleId()+"/" 
				+Uri.encode(PlayerInfo.getInstance().getName())+"/"+PlayerInfo.getInstance().getScore()+"/"+activity.
				md5(PlayerInfo.getInstance().getGoogleId()
				+""+PlayerInfo.getInstance().getScore()+"art")+"/"+activity.getVersionCode()+"/"+PlayerInfo.getInstance().getRegistrationId())).getStatusLine().getStatusCode()==200){
			OptionsActivity.optionsChanged=false;
		}else OptionsActivity.optionsChanged=true;
		
		if(OptionsActivity.profileChanged){
			HttpPost post=new HttpPost(avatarUploadUrl);
			File file=activity.getFileStreamPath("avatar.png");
			// When the avatar file is absent the upload is skipped and profileChanged stays set.
			if(file.isFile()){
			
			FileBody fileBody=new FileBody(file);
			MultipartEntity entity =new MultipartEntity();
			entity.addPart("uploadedFile", fileBody);
			post.setEntity(entity);
			HttpResponse response=fileClient.execute(post);
				if(response.getStatusLine().getStatusCode()==200){
					OptionsActivity.profileChanged=false;
				}else OptionsActivity.profileChanged=true;
			}
		}
		}catch(ClientProtocolException e){
			e.printStackTrace();
			return null;
		}catch(IOException e){
			e.printStackTrace();
			return null;
		}catch(NoSuchAlgorithmException e){
			e.printStackTrace();
			return null;
		}catch(NullPointerException e){
			e.printStackTrace();
			return null;
		}finally{
			client.getConnectionManager().shutdown();
			fileClient.getConnectionManager().shutdown();
		}
return null;	
	}
	
	protected void handleResult(String result){
	}
	
	@Override
	protected String doInBackground(String... params) {
		return syncWithServer(params);

	}

	@Override
	protected void onPostExecute(String result) {
		handleResult(result);
	}
	
}
