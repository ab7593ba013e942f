/*
 * Shows two instructional videos picked by the default locale's language, falling back to English
 * when no create video exists for it. Each player starts one second in and plays once; a timer
 * with a six-second duration calls back to seek both players back to one second and play again. If
 * a player cannot be built, or reports an asynchronous error, still images for the chosen language
 * replace the videos. dispose stops the timer and stops and disposes both players.
 */
package de.brataLio.settings.windows;

import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.settings.ControllerBase;

import java.net.URI;
import java.util.Locale;

import javafx.animation.Timeline;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.media.Media;
import javafx.scene.media.MediaErrorEvent;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

public class WindowsController extends ControllerBase {

	@FXML
	MediaView mediaView1;
	
	@FXML
	MediaView mediaView2;
	
	@FXML
	ImageView imageView1;
	
	@FXML
	ImageView imageView2;
	
	
	@Override
	public void init()
	{
		super.init();
		
		startVideos();
	}
	
	
	protected void displayStillImages()
	{
		String locale = Locale.getDefault().getLanguage();
		
		// Fall back to english if there's no image for this language.
		if ((getClass().getResource("createWindow_"+locale+".png") == null)) {
			locale = "en";
		}
		
		// A fit size of 0 makes each ImageView show the image at its own dimensions.
		imageView1.setFitWidth(0);
		imageView1.setFitHeight(0);
		imageView1.setImage(new Image(getClass().getResource("createWindow_"+locale+".png").toString()));

		imageView2.setFitWidth(0);
		imageView2.setFitHeight(0);
		imageView2.setImage(new Image(getClass().getResource("deleteWindow_"+locale+".png").toString()));
		
	}
	
	
	@Override
	public void dispose()
	{
		startVideoTimer.stop();
		
		for (MediaView mediaView : new MediaView[] { mediaView1, mediaView2 }) {
			MediaPlayer mediaPlayer = mediaView.getMediaPlayer();
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.dispose();
			}
		}
		
		super.dispose();
	}
	

	Timeline startVideoTimer = FXUtilities.startJFXTimer(new Duration(6000), true, new FXUtilities.JFXTimerCallback() {
		
		private void restartMediaPlayer(MediaPlayer mediaPlayer)
		{
			if (mediaPlayer == null) {
				return;
			}
			mediaPlayer.seek(new Duration(1000));
			mediaPlayer.play();
		}
		
		@Override
		public void call()
		{
			restartMediaPlayer(mediaView1.getMediaPlayer());
			restartMediaPlayer(mediaView2.getMediaPlayer());

		}
	});
	
	
	protected void startVideos()
	{
		String locale = Locale.getDefault().getLanguage();
		
		// Fall back to english if there's no video for this language.
		if ((getClass().getResource("createWindow_"+locale+".mp4") == null)) {
			locale = "en";
		}
				
		setupMediaView(mediaView1, "createWindow_"+locale+".mp4");
		setupMediaView(mediaView2, "deleteWindow_"+locale+".mp4");
	
	}
	
	
	private void setupMediaView(MediaView mediaView, String mp4)
	{
		try {

			URI uri = getClass().getResource(mp4).toURI();

		    Media media = new Media(uri.toString());
		    MediaPlayer mediaPlayer = new MediaPlayer(media);
		    // Playing once and letting the timer restart the clip keeps the first second skipped
		    // on every repeat, matching the start time set below.
		    mediaPlayer.setCycleCount(1);
	
		    mediaView.setOnError(errorHandler);
		    mediaView.setMediaPlayer(mediaPlayer);
		    mediaView.setPreserveRatio(true);
		    
		    mediaPlayer.setStartTime(new Duration(1000));
		    mediaPlayer.play();
			
		} catch (Exception e) {
			// A missing resource makes getResource return null, and the resulting exception lands
			// here, so still images are shown instead of a video.
			logger.error("Could not create media player.", e);
			displayStillImages();
		}		
	    
	}
	
	
	EventHandler<MediaErrorEvent> errorHandler = new EventHandler<MediaErrorEvent>() {
		@Override
		public void handle(MediaErrorEvent event)
		{
			logger.error("Handle asynchronous error in MediaView:", event.getMediaError());
			displayStillImages();
		}
	};	
	
	
}
