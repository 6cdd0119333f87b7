package com.teldeto.bossjassmanak;

import android.widget.Toast;

final class Audio370191$19 implements Runnable
	{
		final Audio370191 this$0;
		
		Audio370191$19(Audio370191 audio)
		{
			this.this$0 = audio;
		}
		
		
		@Override
		public final void run()
		{
			this.this$0.removeDialog(3);
			// 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
			Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
		}
	}
