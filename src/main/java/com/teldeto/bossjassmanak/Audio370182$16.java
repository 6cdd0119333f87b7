package com.teldeto.bossjassmanak;

/**
 * Receives the result of a playlist metadata lookup for one item.
 */
final class Audio370182$16 implements MetadataTask2.PlaylistLoadListener
	{
		final Audio370182 this$0;
		final AudioItem val$item;
		
		Audio370182$16(Audio370182 audio, AudioItem audioItem)
		{
			this.this$0 = audio;
			this.val$item = audioItem;
		}
		
		
		@Override
		public final void onInfoLoaded(ShoutcastInfo info)
		{
			this.this$0.onTrackInfoLoaded(this.val$item, info);
		}
		
		
		@Override
		public final void onError(String html, int responseCode)
		{
			// Only codes -3 and -1 keep the returned html; all other codes are ignored.
			switch(responseCode)
			{
				case -3:
				case -1:
					this.this$0.lastBadHtml = html;
					break;
			}
		}	
	}
