package com.teldeto.bossjassmanak;

final class Audio370182$18 implements Runnable
	{
		final Audio370182 this$0;
		final AudioItem val$item;
		
		Audio370182$18(Audio370182 audio, AudioItem audioItem)
		{
			this.this$0 = audio;
			this.val$item = audioItem;
		}
		
		
		@Override
		public final void run()
		{
			// The dialog is reset before the fields are set. Only title and description come from
			// the item; the rest are cleared.
			this.this$0.removeDialog(3);
			this.this$0.cancelImageLoader();
			this.this$0.resetTrackInfoDialog();
			this.this$0.trackInfoTitle = this.val$item.title;
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
			this.this$0.trackInfoShoutcast = "";
			this.this$0.trackInfoDescription = this.val$item.description;
			this.this$0.fetchTrackInfoIcon();
			this.this$0.showingTrackInfo = true;
			this.this$0.showDialog(2);
		}
	}
