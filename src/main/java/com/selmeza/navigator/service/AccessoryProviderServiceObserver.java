/*
 * A callback contract through which the Navigator application pushes navigation events to its
 * listeners. The events cover instructions, maneuvers, distances, notification text, map images,
 * voice files and lifecycle changes such as start, pause, stop and close. Commands lists command
 * names, and MapType tags the image given to onMapImageReady.
 */
package com.selmeza.navigator.service;

import java.util.Map;

public interface AccessoryProviderServiceObserver {

	/**
	 * The first six names match AccessoryProviderService2.AccessoryCommands, and the rest extend
	 * the set.
	 */
	public static enum Commands {
		startCommand,
		stopCommand,
		pauseCommand,
		instructionCommand,
		maneuverCommand,
		distancesCommand,
		connectionCommand,
		outOfRouteCommand,
		voiceInstructionSendCommand,
		screenInfoCommand,
		mapDataCommand,
		noInternetCommand,
		configCommand,
		outOfRouteGpxCommand
	}

	public enum MapType {
		mapView,
		streetView,
		noMapView
	}
	
    public void onInstructionReady(String instruction, String maneuver, String stepNumber);	
	
    public void onNewManeuverAndDistancesReady(String instruction, String maneuver, String totalDistanceLeft, String stepDistanceLeft, String arrivalTime, String totalPercentLeft, String stepPercentLeft);

	public void onNewManeuver(String instruction, String maneuver);

    public void onNotificationDataReady(String maneuverInstruction, String maneuverType, String totalDistanceLeft, String distanceToNextPoint, String arrivalTime);
	
	public void onNewDistances(String totalTTS, String totalTTS1);
			
	public boolean onNavigationVoiceInstructionReady(String path);
	
	public void onNoInternet();
	
	public void onConfigChanged(Map<String, String> configs);
	
	public void onMapImageReady(String image, MapType mapType);
	
	public void onNavigationStarted(String ttsEngine);
	
	public void onNavigationOutOfRoute();

	public void onNavigationStopped(boolean finished);
	
	public void onNavigationPaused();
	
	public void onGpxOutOfRoute();
	
	public void onClosed();

}
