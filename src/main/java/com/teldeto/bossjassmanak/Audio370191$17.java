package com.teldeto.bossjassmanak;

final class Audio370191$17 implements TrackInfoListener
	{
		final Audio370191 this$0;
		final AudioItem val$item;
		
		
		Audio370191$17(Audio370191 audio, AudioItem audioItem)
		{
			this.this$0 = audio;
			this.val$item = audioItem;
		}
		
		
		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			// Dialog 3 is closed and any pending image load is cancelled before the fields are
			// filled.
			this.this$0.removeDialog(3);
			this.this$0.cancelImageLoader();
			this.this$0.trackInfoTitle = this.val$item.title;
			// A null result clears artist, album and year, so values from an earlier track are not
			// shown.
			if(info != null)
			{
				this.this$0.trackInfoArtist = info.artist;
				this.this$0.trackInfoAlbum = info.album;
				this.this$0.trackInfoYear = info.year;
			}
			else
			{
				this.this$0.trackInfoArtist = "";
				this.this$0.trackInfoAlbum = "";
				this.this$0.trackInfoYear = "";
			}
			this.this$0.trackInfoShoutcast = "";
			this.this$0.trackInfoDescription = this.val$item.description;
			this.this$0.fetchTrackInfoIcon();
			this.this$0.showingTrackInfo = true;
			this.this$0.resetTrackInfoDialog();
			this.this$0.showDialog(2);
		}
	}
