/*
 * Reacts to any message by checking activity.dataLoaded. Once data is loaded it dismisses the
 * dialog, starts the two splash animations and has the dealer deal cards; otherwise it asks the
 * activity to start loading.
 */
package con.andraft.durak;

import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import con.andraft.durakrus.R;

class ZastavkaHandler extends Handler{
		 final ZastavkaActivity activity;
		
		ZastavkaHandler(ZastavkaActivity activity){
			this.activity=activity;
		}
		
		@Override
		public void handleMessage(final 	Message	msg){
			if(activity.dataLoaded){
				if(activity.dialog!=null){
			activity.dialog.dismiss();
				}
				final Animation anime=AnimationUtils.loadAnimation(activity, R.animator.animedurac);
				final Animation zastavkaAnime=AnimationUtils.loadAnimation(activity, R.animator.zastavkaanime);
					// Dealing begins at the same moment as the first animation, not after it.
					activity.findViewById(R.id.durac).startAnimation(anime);activity.dealer.dealToPlayers();
					activity.findViewById(R.id.butlayout).startAnimation(zastavkaAnime);
			}else{
				activity.startLoading();
			}
		}
	}
