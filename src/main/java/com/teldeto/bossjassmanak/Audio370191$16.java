package com.teldeto.bossjassmanak;

/**
 * Receives the result of a playlist metadata lookup for one item.
 */
final class Audio370191$16 implements MetadataTask2.PlaylistLoadListener
	{
		final Audio370191 this$0;
		final AudioItem val$item;
		
		Audio370191$16(Audio370191 audio, AudioItem audioItem)
		{
			this.this$0 = audio;
			this.val$item = audioItem;
		}
		
		
		@Override
		public final void onInfoLoaded(ShoutcastInfo info)
		{
			this.this$0.showTrackInfo(this.val$item, info);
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
