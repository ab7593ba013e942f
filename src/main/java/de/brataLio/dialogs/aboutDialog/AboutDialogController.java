/*
 * Shows one about window at a time, with the application name, build version or hash, build time,
 * Java and JavaFX runtime versions and a vendor logo. showAbout loads the FXML, links the new
 * stage and controller, and calls init, which fills the labels and then shows the stage. Later
 * calls only bring that window to the front. The shared static controller reference marks the open
 * window; a close request, closeAbout or a failed load clears it, so the next showAbout builds a
 * new window.
 */
package de.brataLio.dialogs.aboutDialog;

import com.sun.javafx.runtime.VersionInfo;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.jfxExtensions.MyFXMLLoader;
import de.brataLio.jfxExtensions.MyStage;
import de.zalvaRen.ApplicationHelper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

/**
 * Controller for the central about dialog.
 */
public class AboutDialogController {


	/**
	 * Holds the controller of the open dialog; null means showAbout must build a new one.
	 */
	private volatile static AboutDialogController aboutDialogController = null;

	//--- VARIABLES --------------------------------------------------------------------------------

	private MyStage stage;

	//--- FXML fields ------------------------------------------------------------------------------

	@FXML
	private ResourceBundle resources;

	@FXML
	private ImageView imageView;

	@FXML
	private Label ddLabel;

	@FXML
	private Label versionLabel;

	@FXML
	private Label builtLabel;

	@FXML
	private Label javaVersionLabel;

	@FXML
	private Label javaFXVersionLabel;

	@FXML
	private Button okButton;

	//--- ALL OTHERS -------------------------------------------------------------------------------

	/**
	 * The method showAbout() shows a modeless dialog with information about the current application.
	 */
	public static void showAbout() {
		if(aboutDialogController == null) {
			try {
				FXMLLoader loader = new MyFXMLLoader(AboutDialogController.class, "AboutDialog.fxml");
				MyStage stage = new MyStage();
				FXUtilities.setNTTStageIcon(stage);
				stage.setScene(new Scene(loader.load()));
				// Closing the window through its frame clears the reference, so the next showAbout
				// builds a fresh dialog instead of fronting a closed stage.
				stage.setOnCloseRequest(event -> aboutDialogController = null);
				aboutDialogController = loader.getController();
				aboutDialogController.stage = stage;
				aboutDialogController.init();
			} catch(Exception e) {
				// Reset so a later call retries rather than fronting a half-built dialog.
				aboutDialogController = null;
				DesktopClient.getApplicationHelper().showError("Error showing about dialog.", e, false);
			}
		} else
			aboutDialogController.stage.toFront();
	}

	/**
	 * The method closeAbout() closes the open about dialog.
	 */
	public static void closeAbout() {
		if(aboutDialogController != null) {
			Stage stage = aboutDialogController.stage;
			// Cleared before closing, so the OK button and later showAbout calls find no open
			// dialog.
			aboutDialogController = null;
			if(stage != null)
				stage.close();
		}
	}

	private void init() {
		ApplicationHelper applicationHelper = DesktopClient.getApplicationHelper();
		String appName = applicationHelper.getApplicationName();

		stage.setTitle(resources.getString("title") + ": " + appName);

		ddLabel.setText(appName);
		// Version
		Properties buildProperties = applicationHelper.getBuildProperties();
		// The flag picks which property is shown; when it is absent or not true (default false),
		// build.version is read.
		String hashOrVersion = Helper.getAsBoolean(buildProperties.get("build.version.isHash"), false) ? "build.hash" : "build.version";
		String version = buildProperties.getProperty(hashOrVersion);
		// For the development customer, only the customer name and a trailing space are shown.
		versionLabel.setText(applicationHelper.getBuildCustomer() + " " + ("development".equals(applicationHelper.getBuildCustomer()) ? "" : version));
		// Built
		String[] builtArray = applicationHelper.getBuildTime().split(" ");
		// Fewer than two space-separated parts means there is no usable build time. Otherwise the
		// first two parts fill the builtTime pattern and any further parts are dropped.
		if(builtArray.length > 1)
			builtLabel.setText(String.format(resources.getString("builtTime"), builtArray[0], builtArray[1]));
		else
			builtLabel.setText("development");
		// Java version
		javaVersionLabel.setText(System.getProperty("java.version"));
		// JavaFX version
		javaFXVersionLabel.setText(VersionInfo.getRuntimeVersion() + " (" + VersionInfo.getBuildTimestamp() + ")");
		// Icon
		BufferedImage bufferedImage = toLogoImage(DesktopClient.getApplicationHelper().getImage("vendorLogo.png").getImage());
		// The fit size equals the bitmap's pixel size, so the logo is shown unscaled.
		imageView.setFitWidth(bufferedImage.getWidth());
		imageView.setFitHeight(bufferedImage.getHeight());
		imageView.setImage(SwingFXUtils.toFXImage(bufferedImage, null));

		// Buttons
		okButton.setOnAction(event -> closeAbout());

		stage.show();
	}

	/**
	 * The method toLogoImage(java.awt.Image) takes an image of a logo and provides a
	 * buffered image that is suitable for use with JavaFX image views.
	 *
	 * @param	image The image to be transformed
	 * @return	A bitmap image holding the logo on a white background.
	 */
	public static BufferedImage toLogoImage(Image image) {
		// A BufferedImage is returned as it is, without the white margin.
		if(image instanceof BufferedImage)
			return (BufferedImage)image;

		// The canvas is 1.7 times as wide and 1.2 times as tall as the logo, truncated to int.
		BufferedImage bufferedImage = new BufferedImage((int)(image.getWidth(null)*1.7), (int)(image.getHeight(null)*1.2), BufferedImage.TYPE_INT_ARGB);

		Graphics g = bufferedImage.getGraphics();
		g.setColor(Color.WHITE);
		g.fill3DRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight(), true);
		// Centers the logo: a 100x50 image on its 170x60 canvas is drawn at (35,5).
		g.drawImage(image, (bufferedImage.getWidth()-image.getWidth(null))/2, (bufferedImage.getHeight()-image.getHeight(null))/2, null);
		g.dispose();

		return bufferedImage;
	}
}
