package com.zentatec.ngx.map;

/**
 * The listener class used to give specific feedback when user interaction with the map occurs.
 */
public interface SKMapSurfaceListener {

    /**
     * @param coordinateRegion a SKCoordinateRegion reference representing the new region of the map displayed  <br/> Callback triggered when the map
     *                         region changes.
     */
    void onMapRegionChanged(SKCoordinateRegion coordinateRegion);

    /**
     * @param coordinateRegion a SKCoordinateRegion reference representing the new region of the map displayed  <br/> Callback triggered when the map start
     *                         moving.
     */
    void onMapRegionChangeStarted(SKCoordinateRegion coordinateRegion);

    /**
     * @param coordinateRegion a SKCoordinateRegion reference representing the new region of the map displayed  <br/> Callback triggered when the map stops
     *                         moving.
     */
    void onMapRegionChangeEnded(SKCoordinateRegion coordinateRegion);

    /**
     * @param skScreenPoint a SKScreenPoint reference representing the tapped point on the screen  <br/> Called when the user taps on the screen
     */
    void onSingleTap(SKScreenPoint skScreenPoint);

    /**
     * @param skScreenPoint a SKScreenPoint reference representing the tapped point on the screen <br/> Called when the user double taps
     *                      on the screen
     */
    void onDoubleTap(SKScreenPoint skScreenPoint);

    /**
     * @param skScreenPoint a SKScreenPoint reference representing the tapped point on the screen <br/> Called when the user performs a long tap on the
     *                      screen
     */
    void onLongPress(SKScreenPoint skScreenPoint);
    
	/**
	 * @param pointerCoordinate a SKScreenPoint reference representing the tapped point on the screen
	 *  <br/>
    * Called when the user presses down on the screen
	 */
	public void onMapActionDown(SKScreenPoint pointerCoordinate) ;

	/**
	 * @param pointerCoordinate a SKScreenPoint reference representing the tapped point on the screen
	 * <br/>
	 * Called when the user stops touching the screen.
	 */
	public void onMapActionUp(SKScreenPoint pointerCoordinate);

    /**
     * Callback triggered when an POI is tapped.
     *
     * @param skMapPOI the POI on which the user tapped
     */
    void onMapPOISelected(SKMapPOI skMapPOI);

    /**
     * Callback triggered when a custom POI is tapped.
     *
     * @param skMapCustomPOI the custom POI on which the user tapped
     */
    void onCustomPOISelected(SKMapCustomPOI skMapCustomPOI);

    /**
     * Callback triggered when an POI cluster is tapped.
     *
     * @param skPoiCluster a SKPOICluster reference representing the selected cluster
     */
    void onPOIClusterSelected(SKPOICluster skPoiCluster);

    /**
     * Called after a request to load, to add or to update maps offport has ended.
     *
     * @param mapIdentifier the identifier of the map
     */
    void onOffportRequestCompleted(int mapIdentifier);

    /**
     * Called when the opengl surface is created and ready to use.
     */
    void onSurfaceCreated();

    /**
     * Called when the compass was selected.
     */
    void onCompassSelected();

    /**
     * Called when the user tapped the current position.
     */
    void onCurrentPositionSelected();

    /**
     * Like every method here, this has no default body, so adding or renaming a method breaks
     * every implementing class. The int result is passed on as given.
     */
    void onInternationalisationCalled(int result);

    /**
     * This takes no arguments, so any zoom state must be obtained separately, such as from a
     * region passed to the region callbacks.
     */
    void onActionZoom();

    /**
     * This takes no arguments, so the new map position is not supplied here.
     */
    void onActionPan();

    /**
     * Called when an annotation is tapped
     *
     * @param skAnnotation the selected annotation
     */
    void onAnnotationSelected(SKAnnotation skAnnotation);

    /**
     * Called when an internet connection is needed.
     */
    void onInternetConnectionNeeded();

    /**
     * Called when the device orientation is changed from landscape to portrait and vice versa.
     */
    void onScreenOrientationChanged();

    /**
     * This takes no arguments, so neither the rotation angle nor the map position is supplied
     * here.
     */
    void onRotateMap();

    /**
     * Notify the application that a object was selected
     *
     * @param id the id of the selected object
     */
    void onObjectSelected(int id);
}
