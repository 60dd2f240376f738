/*
 * Holds a route as shared header data plus a list of variants, each with its own points, steps,
 * durations and distances, and moves it between components through Parcel and into app storage
 * through Java serialization. serialize writes under files/routes with a stream that swaps each
 * LatLng for a serializable proxy. deserialize reads back with a plain stream, because the proxy
 * resolves to a LatLng again; a file holding a Route object is converted into a one-variant
 * RouteV2. gpxToRoute builds a one-variant route from a parsed GPX document: points come from
 * tracks, or else from routes, labels come from waypoints, and bounds and length come from the
 * points. Static helpers list, rename and delete stored files, and can set files aside in
 * files/routes-temp, then move them back or delete them.
 */
package com.selmeza.navigator.location;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.codebutchery.androidgpx.data.GPXDocument;
import com.codebutchery.androidgpx.data.GPXRoute;
import com.codebutchery.androidgpx.data.GPXRoutePoint;
import com.codebutchery.androidgpx.data.GPXSegment;
import com.codebutchery.androidgpx.data.GPXTrack;
import com.codebutchery.androidgpx.data.GPXTrackPoint;
import com.codebutchery.androidgpx.data.GPXWayPoint;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.selmeza.navigator.app.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * Header fields apply to the whole route, while geometry and step data live per Variant. The
 * index-based accessors below pick one variant and return null or do nothing when the index is
 * outside 0..size-1, so an out-of-range index never throws.
 */
public class RouteV2 implements Parcelable, Serializable {

	/**
	 * A stored class whose identifier or layout no longer matches fails inside deserialize with an
	 * IOException subclass and yields null; it does not reach the Route conversion path.
	 */
	private static final long serialVersionUID = 2L;

	private String status;
	private List<String> routeAddresses;
	/**
	 * gpxToRoute fills these with text "lat:lng" and a value of 1, 2 or 3 giving the via's
	 * position in order.
	 */
	private List<TextValue> wayPoints;

	/**
	 * gpxToRoute always adds exactly one variant, and handleOldFormatDeserialize also yields a
	 * single one.
	 */
	private List<Variant> variants;

	private String copyright;
	private String warnings;

	private LatLng southWestBound;
	private LatLng northEastBound;
	/**
	 * gpxToRoute fills these five slots as 0 start, 1 end and 2 to 4 the first three vias; slots
	 * with no data stay null.
	 */
	private TextValue[] addressPoints;

	private String routeType;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<String> getRouteAddresses() {
		return routeAddresses;
	}

	public void setRouteAddresses(List<String> routeAddresses) {
		this.routeAddresses = routeAddresses;
	}

	/**
	 * Relies on the list created in the constructor; after setRouteAddresses(null) this throws a
	 * NullPointerException.
	 */
	public void addRouteAddress(String routeAddress) {
		routeAddresses.add(routeAddress);
	}

	public List<TextValue> getWayPoints() {
		return wayPoints;
	}

	public void setWayPoints(List<TextValue> wayPoints) {
		this.wayPoints = wayPoints;
	}

	public void addWayPoint(TextValue waypoint) {
		wayPoints.add(waypoint);
	}

	public void addRouteVariant(Variant variant) {
		variants.add(variant);
	}

	public Variant getRouteVariant(int varIndex) {
		if (varIndex >= 0 && varIndex < variants.size()) {
			return variants.get(varIndex);
		} else {
			return null;
		}
	}

	public List<Variant> getRouteVariants() {
		return variants;
	}

	public List<TextValue> getDistances(int varIndex) {
		if (varIndex >= 0 && varIndex < variants.size()) {
			return variants.get(varIndex).getDistances();
		} else {
			return null;
		}
	}

	public void setDistances(int varIndex, List<TextValue> distances) {
		if (varIndex >= 0 && varIndex < variants.size()) {
			variants.get(varIndex).setDistances(distances);
		}
	}

	/**
	 * Checks the variant's list for null first, so after setDistances(i, null) adds are silently
	 * dropped instead of throwing. addDuration, addGeoPoint and addInstruction follow the same
	 * rule.
	 */
	public void addDistance(int varIndex, TextValue distance) {
		if (varIndex >= 0 && varIndex < variants.size()) {
			if (variants.get(varIndex).getDistances() != null) {
				variants.get(varIndex).addDistance(distance);
			}
		}
	}

	public List<TextValue> getDurations(int varIndex) {
		if (varIndex >= 0 && varIndex < variants.size()) {
			return variants.get(varIndex).getDurations();
		} else {
			return null;
		}
	}

	public void setDurations(int varIndex, List<TextValue> durations) {
		if (varIndex >= 0 && varIndex < variants.size()) {
			variants.get(varIndex).setDurations(durations);
		}
	}

	public void addDuration(int varIndex, TextValue duration) {
		if (varIndex >= 0 && varIndex < variants.size()) {
			if (variants.get(varIndex).getDurations() != null) {
				variants.get(varIndex).addDuration(duration);
			}
		}
	}

	public List<LatLng> getGeoPoints(int varIndex) {
		if (varIndex >= 0 && varIndex < variants.size()) {
			return variants.get(varIndex).getGeoPoints();
		} else {
			return null;
		}
	}

	public void setGeoPoints(int varIndex, List<LatLng> geoPoints) {
		if (varIndex >= 0 && varIndex < variants.size()) {
			variants.get(varIndex).setGeoPoints(geoPoints);
		}
	}

	public void addGeoPoint(int varIndex, LatLng geoPoint) {
		if (varIndex >= 0 && varIndex < variants.size()) {
			if (variants.get(varIndex).getGeoPoints() != null) {
				variants.get(varIndex).addGeoPoint(geoPoint);
			}
		}
	}

	public List<Step> getInstructions(int varIndex) {
		if (varIndex >= 0 && varIndex < variants.size()) {
			return variants.get(varIndex).getInstructions();
		} else {
			return null;
		}
	}

	public void setInstructions(int varIndex, List<Step> instructions) {
		if (varIndex >= 0 && varIndex < variants.size()) {
			variants.get(varIndex).setInstructions(instructions);
		}
	}

	public void addInstruction(int varIndex, Step instruction) {
		if (varIndex >= 0 && varIndex < variants.size()) {
			if (variants.get(varIndex).getInstructions() != null) {
				variants.get(varIndex).addInstruction(instruction);
			}
		}
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public String getWarnings() {
		return warnings;
	}

	public void setWarnings(String warnings) {
		this.warnings = warnings;
	}

	public LatLng getSouthWestBound() {
		return this.southWestBound;
	}

	public void setSouthWestBound(LatLng southWestBound) {
		this.southWestBound = southWestBound;
	}

	public LatLng getNorthEastBound() {
		return this.northEastBound;
	}

	public void setNorthEastBound(LatLng northEastBound) {
		this.northEastBound = northEastBound;
	}

	public TextValue[] getAddressPoints() {
		return addressPoints;
	}

	public void setAddressPoints(TextValue[] addressPoints) {
		this.addressPoints = addressPoints;
	}

	public String getRouteType() {
		return routeType;
	}

	public void setRouteType(String routeType) {
		this.routeType = routeType;
	}

	/**
	 * The lists are created here so the add methods, and the Parcel constructor that appends into
	 * them, always have a list to fill.
	 */
	public RouteV2() {
		routeAddresses = new ArrayList<String>(50);
		wayPoints = new ArrayList<TextValue>(50);
		variants = new ArrayList<Variant>(5);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. A change to one method must be
	 * mirrored in the other, or every later field reads a misaligned value.
	 */
	private RouteV2(Parcel in) {
		this();

		routeType = in.readString();

		status = in.readString();
		copyright = in.readString();
		warnings = in.readString();
		addressPoints = in.createTypedArray(TextValue.CREATOR);

		// LatLng is Parcelable, so readValue needs its class loader to rebuild it; a null bound
		// written by writeValue comes back as null.
		southWestBound = (LatLng) in.readValue(LatLng.class.getClassLoader());
		northEastBound = (LatLng) in.readValue(LatLng.class.getClassLoader());

		// readList appends to the empty lists just created by this().
		in.readList(routeAddresses, String.class.getClassLoader());
		in.readList(wayPoints, TextValue.class.getClassLoader());

		// Each element is rebuilt through Variant.CREATOR, which then reads its own nested lists.
		in.readList(variants, Variant.class.getClassLoader());
	}

	public static final Parcelable.Creator<RouteV2> CREATOR = new Parcelable.Creator<RouteV2>() {
		public RouteV2 createFromParcel(Parcel in) {
			return new RouteV2(in);
		}

		public RouteV2[] newArray(int size) {
			return new RouteV2[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(routeType);

		dest.writeString(status);
		dest.writeString(copyright);
		dest.writeString(warnings);
		// writeTypedArray stores the length and marks null elements, so the five-slot address
		// array keeps its empty via slots across the round trip.
		dest.writeTypedArray(addressPoints, 0);

		dest.writeValue(southWestBound);
		dest.writeValue(northEastBound);

		dest.writeList(routeAddresses);
		dest.writeList(wayPoints);

		dest.writeList(variants);
	}

	/**
	 * ObjectOutputStream doesn't serialize Google Maps LatLng objects - we need
	 * to do it ourself, this is the proxy object
	 */
	public static class SerializableLatLng implements Serializable {
		private static final long serialVersionUID = 1L;
		private double lat;
		private double lng;

		public SerializableLatLng(LatLng latLng) {
			lat = latLng.latitude;
			lng = latLng.longitude;
		}

		/**
		 * ObjectInputStream calls this after reading the proxy, and the LatLng it returns takes
		 * the proxy's place in the rebuilt object graph. That is why deserialize needs no custom
		 * input stream.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new LatLng(lat, lng);
		}
	}

	/**
	 * This is the subclass that "really" serializes LatLng objects
	 */
	public static class SerializableLatLngOutputStream extends
			ObjectOutputStream {

		public SerializableLatLngOutputStream(OutputStream out)
				throws IOException {
			super(out);
			// Without this flag ObjectOutputStream never calls replaceObject, so LatLng values
			// would reach the stream unreplaced.
			enableReplaceObject(true);
		}

		protected SerializableLatLngOutputStream() throws IOException,
				SecurityException {
			super();
			enableReplaceObject(true);
		}

		/**
		 * Runs for every object written, including LatLngs nested in variant lists and step
		 * polylines; any other object passes through the base implementation unchanged.
		 */
		@Override
		protected Object replaceObject(Object obj) throws IOException {
			if (obj instanceof LatLng) {
				return new SerializableLatLng((LatLng) obj);
			} else {
				return super.replaceObject(obj);
			}
		}

	}

	/**
	 * Writes the whole object graph of route to files/routes/<fileName>, replacing any file of
	 * that name. Returns true only when the write and both closes finish without an IOException;
	 * otherwise it logs and returns false.
	 */
	public static boolean serialize(Context appContext, String fileName,
			RouteV2 route) {

		boolean result = false;
		try {
			// The directory is created on first use so FileOutputStream can open a file inside it.
			String filePath = appContext.getFilesDir().getPath() + "/routes";

			File routesDir = new File(filePath);
			if (!routesDir.exists()) {
				routesDir.mkdirs();
			}

			filePath += "/" + fileName;
			SerializableLatLngOutputStream oos = null;
			FileOutputStream fos = new FileOutputStream(filePath);
			// Closing the object stream flushes its buffered data before the file stream closes.
			// The finally block still closes the file if the object stream could not be built or
			// the write throws.
			try {
				oos = new SerializableLatLngOutputStream(fos);
				oos.writeObject(route);
				oos.close();
			} finally {
				fos.close();
			}

			result = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * Returns the RouteV2 stored in files/routes/<fileName>, or null when the file is absent,
	 * unreadable or refers to unknown classes.
	 */
	public static RouteV2 deserialize(Context appContext, String fileName) {
		RouteV2 result = null;
		boolean wrongRouteVersion = false;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			String filePath = appContext.getFilesDir().getPath() + "/routes/"
					+ fileName;
			fis = new FileInputStream(filePath);
			ois = new ObjectInputStream(fis);
			result = (RouteV2) ois.readObject();
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final ClassCastException e) { // wrong class revision
			e.printStackTrace();
			// The cast fails when the file holds an object of another class, such as a Route; only
			// this case triggers the conversion retry below.
			wrongRouteVersion = true;
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			// Closing the file stream also frees it when the stream header could not be read.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The retry opens the file again from its start, since the stream here has already been
		// consumed and closed.
		if (wrongRouteVersion) {
			result = handleOldFormatDeserialize(appContext, fileName);
		}

		return result;
	}

	/**
	 * Reads files/routes/<fileName> as a Route and copies it field by field into a new RouteV2.
	 * Its points, steps, durations and distances go into a single Variant at index 0. Returns null
	 * on any read or cast failure.
	 */
	public static RouteV2 handleOldFormatDeserialize(Context appContext,
			String fileName) {

		RouteV2 result = null;
		ObjectInputStream ois = null;
		try {
			String filePath = appContext.getFilesDir().getPath() + "/routes/"
					+ fileName;
			// The ObjectInputStream is closed in finally, which also closes the file stream it
			// wraps.
			ois = new ObjectInputStream(new FileInputStream(filePath));
			Route oldRoute = (Route) ois.readObject();

			RouteV2 newRoute = new RouteV2();
			newRoute.setRouteType(oldRoute.getRouteType());
			newRoute.setStatus(oldRoute.getStatus());
			newRoute.setCopyright(oldRoute.getCopyright());
			newRoute.setWarnings(oldRoute.getWarnings());
			// The array form of fromOld keeps null slots as null, so unused address slots stay
			// empty.
			newRoute.setAddressPoints(TextValue.fromOld(oldRoute
					.getAddressPoints()));
			newRoute.setSouthWestBound(oldRoute.getSouthWestBound());
			newRoute.setNorthEastBound(oldRoute.getNorthEastBound());
			newRoute.setRouteAddresses(oldRoute.getRouteAddresses());
			newRoute.setWayPoints(TextValue.fromOld(oldRoute.getWayPoints()));

			Variant variant = new Variant();
			variant.setGeoPoints(oldRoute.getGeoPoints());
			// Steps are copied into new Step objects. mode, transit and isSubStep keep their
			// defaults because the copy leaves them out.
			variant.setInstructionsFromOld(oldRoute.getInstructions());
			variant.setDurations(TextValue.fromOld(oldRoute.getDurations()));
			variant.setDistances(TextValue.fromOld(oldRoute.getDistances()));
			newRoute.addRouteVariant(variant);

			result = newRoute;
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final ClassCastException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Builds a one-variant route from a parsed GPX document. Returns null when fewer than two
	 * points are found, which includes the case where gpxFile is null. isMetric is only passed to
	 * Utils.metersToText with the computed length.
	 */
	public static RouteV2 gpxToRoute(Context appContext, GPXDocument gpxFile,
			boolean isMetric) {

		RouteV2 result = null;
		String routeVariantName = "";
		Variant routeVariant = new Variant();

		result = new RouteV2();
		result.setRouteType("gpx");
		result.setStatus("ok");

		if (gpxFile != null) {
			// Every point added to the variant is also fed to this builder, so the bounds cover
			// the whole path.
			LatLngBounds.Builder latLngBoundsBuilder = LatLngBounds.builder();

			List<GPXTrack> gpxTracks = gpxFile.getTracks();
			List<GPXRoute> gpxRoutes = gpxFile.getRoutes();

			// Tracks take priority: routes are read only when the document has no tracks, so a
			// file with both never mixes the two.
			if (gpxTracks != null && gpxTracks.size() > 0) { // data from tracks
																// needed

				routeVariantName = "";

				// All tracks, and all segments within each, are joined into one point list in file
				// order. The length computed later therefore also counts the jump from one
				// segment's last point to the next segment's first.
				for (int i = 0; i < gpxTracks.size(); i++) {
					GPXTrack gpxTrack = gpxTracks.get(i);
					String gpxRouteName = gpxTrack.getName();
					// Names are trimmed and chained with a right arrow. The separator is added
					// only when the name built so far is non-empty and more items follow; for
					// example, " North " and "South" give "North → South".
					routeVariantName += (gpxRouteName != null ? gpxRouteName
							.trim() : "");
					if (i < gpxTracks.size() - 1
							&& routeVariantName.length() > 0) {
						routeVariantName += " \u2192 ";
					}

					List<GPXSegment> gpxTrackSegments = gpxTrack.getSegments();
					if (gpxTrackSegments != null) {
						for (GPXSegment gpxSegment : gpxTrackSegments) {
							List<GPXTrackPoint> gpxSegmentTrackPoints = gpxSegment
									.getTrackPoints();
							if (gpxSegmentTrackPoints != null) {
								for (GPXTrackPoint gpxSegmentTrackPoint : gpxSegmentTrackPoints) {
									// Coordinates pass through floatValue before widening to
									// double, so they keep only float precision.
									LatLng latLng = new LatLng(
											gpxSegmentTrackPoint.getLatitude()
													.floatValue(),
											gpxSegmentTrackPoint.getLongitude()
													.floatValue());
									routeVariant.addGeoPoint(latLng);
									latLngBoundsBuilder.include(latLng);
								}
							}
						}
					}

				}

			} else if (gpxRoutes != null && gpxRoutes.size() > 0) { // data from
																	// routes
																	// needed

				routeVariantName = "";

				for (int i = 0; i < gpxRoutes.size(); i++) {
					GPXRoute gpxRoute = gpxRoutes.get(i);
					String gpxRouteName = gpxRoute.getName();
					routeVariantName += (gpxRouteName != null ? gpxRouteName
							.trim() : "");
					if (i < gpxRoutes.size() - 1
							&& routeVariantName.length() > 0) {
						routeVariantName += " \u2192 ";
					}

					List<GPXRoutePoint> gpxRoutePoints = gpxRoute
							.getRoutePoints();
					if (gpxRoutePoints != null) {
						for (GPXRoutePoint gpxRoutePoint : gpxRoutePoints) {
							LatLng latLng = new LatLng(gpxRoutePoint
									.getLatitude().floatValue(), gpxRoutePoint
									.getLongitude().floatValue());
							routeVariant.addGeoPoint(latLng);
							latLngBoundsBuilder.include(latLng);
						}
					}
				}

			}

			// A line needs at least two points. With one or none, labels, length and bounds are
			// skipped and the method returns null below, which also keeps
			// LatLngBounds.Builder.build from being called with no points included.
			if (routeVariant.getGeoPoints().size() > 1) {
				List<GPXWayPoint> gpxWayPoints = gpxFile.getWayPoints();
				// With at least two GPX waypoints, the first and last name the start and end, and
				// at most three waypoints between them become vias.
				if (gpxWayPoints.size() >= 2) {
					TextValue addressPoints[] = new TextValue[5];
					GPXWayPoint start = gpxWayPoints.get(0);
					addressPoints[0] = TextValue.create(start.getName(),
							(double) start.getLatitude().floatValue(),
							(double) start.getLongitude().floatValue());

					GPXWayPoint end = gpxWayPoints.get(gpxWayPoints.size() - 1);
					addressPoints[1] = TextValue.create(end.getName(),
							(double) end.getLatitude().floatValue(),
							(double) end.getLongitude().floatValue());

					// For example, three waypoints W0..W2 fill slots 0..2 with W0, W2, W1. Six
					// waypoints W0..W5 fill slots 0..4 with W0, W5, W1, W2, W3, and W4 is not
					// used.
					if (gpxWayPoints.size() == 3) { // special case with single
													// intermediate waypoint
						GPXWayPoint firstVia = gpxWayPoints.get(1);
						addressPoints[2] = TextValue.create(firstVia.getName(),
								(double) firstVia.getLatitude().floatValue(),
								(double) firstVia.getLongitude().floatValue());
						// The via text is the two coordinates joined by a colon, so 47.5 and 19.0
						// give "47.5:19.0". value holds the via's 1-based position and value2 is
						// 0.0.
						TextValue firstWayPoint = TextValue.create(
								(double) firstVia.getLatitude().floatValue()
										+ ":"
										+ (double) firstVia.getLongitude()
												.floatValue(), 1, 0.0);
						result.getWayPoints().add(firstWayPoint);
					} else if (gpxWayPoints.size() == 4) { // special case with
															// two intermediate
															// waypoints
						GPXWayPoint firstVia = gpxWayPoints.get(1);
						addressPoints[2] = TextValue.create(firstVia.getName(),
								(double) firstVia.getLatitude().floatValue(),
								(double) firstVia.getLongitude().floatValue());
						TextValue firstWayPoint = TextValue.create(
								(double) firstVia.getLatitude().floatValue()
										+ ":"
										+ (double) firstVia.getLongitude()
												.floatValue(), 1, 0.0);
						result.getWayPoints().add(firstWayPoint);

						GPXWayPoint secondVia = gpxWayPoints.get(2);
						addressPoints[3] = TextValue.create(secondVia.getName(),
								(double) secondVia.getLatitude().floatValue(),
								(double) secondVia.getLongitude().floatValue());
						TextValue secondWayPoint = TextValue.create(
								(double) secondVia.getLatitude().floatValue()
										+ ":"
										+ (double) secondVia.getLongitude()
												.floatValue(), 2, 0.0);
						result.getWayPoints().add(secondWayPoint);
					} else if (gpxWayPoints.size() > 4) {
						GPXWayPoint firstVia = gpxWayPoints.get(1);
						addressPoints[2] = TextValue.create(firstVia.getName(),
								(double) firstVia.getLatitude().floatValue(),
								(double) firstVia.getLongitude().floatValue());
						TextValue firstWayPoint = TextValue.create(
								(double) firstVia.getLatitude().floatValue()
										+ ":"
										+ (double) firstVia.getLongitude()
												.floatValue(), 1, 0.0);
						result.getWayPoints().add(firstWayPoint);

						GPXWayPoint secondVia = gpxWayPoints.get(2);
						addressPoints[3] = TextValue.create(secondVia.getName(),
								(double) secondVia.getLatitude().floatValue(),
								(double) secondVia.getLongitude().floatValue());
						TextValue secondWayPoint = TextValue.create(
								(double) secondVia.getLatitude().floatValue()
										+ ":"
										+ (double) secondVia.getLongitude()
												.floatValue(), 2, 0.0);
						result.getWayPoints().add(secondWayPoint);

						GPXWayPoint thirdVia = gpxWayPoints.get(3);
						addressPoints[4] = TextValue.create(thirdVia.getName(),
								(double) thirdVia.getLatitude().floatValue(),
								(double) thirdVia.getLongitude().floatValue());
						TextValue thirdWayPoint = TextValue.create(
								(double) thirdVia.getLatitude().floatValue()
										+ ":"
										+ (double) thirdVia.getLongitude()
												.floatValue(), 3, 0.0);
						result.getWayPoints().add(thirdWayPoint);
					}

					result.setAddressPoints(addressPoints);
				} else {
					// With fewer than two waypoints, the start and end labels are the first and
					// last path coordinates to four decimals. Locale.UK keeps a dot as the decimal
					// separator, so 47.49791, 19.04023 gives "(47.4979, 19.0402)".
					TextValue addressPoints[] = new TextValue[5];

					LatLng startPoint = routeVariant.getGeoPoints().get(0);
					addressPoints[0] = TextValue.create(String.format(Locale.UK,
							"(%.4f, %.4f)", startPoint.latitude, startPoint.longitude),
							startPoint.latitude, startPoint.longitude);
					LatLng endPoint = routeVariant.getGeoPoints().get(
							routeVariant.getGeoPoints().size() - 1);
					addressPoints[1] = TextValue.create(String.format(Locale.UK,
							"(%.4f, %.4f)", endPoint.latitude, endPoint.longitude),
							endPoint.latitude, endPoint.longitude);

					result.setAddressPoints(addressPoints);
				}

				// computeLength sums the great-circle distances between consecutive points in
				// meters. The single distance entry keeps the text from Utils.metersToText, the
				// meters in value2 and -1 in value.
				double routeVariantLength = SphericalUtil
						.computeLength(routeVariant.getGeoPoints());
				routeVariant.addDistance(TextValue.create(Utils
						.metersToText(routeVariantLength, isMetric),
						routeVariantLength));

				LatLngBounds bounds = latLngBoundsBuilder.build();
				result.setSouthWestBound(bounds.southwest);
				result.setNorthEastBound(bounds.northeast);
			}

			// The name is added even when it is empty, so a route built here always has exactly
			// one address entry.
			result.addRouteAddress(routeVariantName);
		}

		result.addRouteVariant(routeVariant);

		// The variant is attached before this check, but the whole result is dropped when the
		// variant has fewer than two points.
		if (routeVariant.getGeoPoints().size() <= 1) {
			result = null;
		}

		return result;
	}

	/**
	 * @param latLngs
	 * @return (LatLng min, LatLng max)
	 */
	public static Pair<LatLng, LatLng> findBoundingRect(List<LatLng> latLngs) {
		Pair<LatLng, LatLng> result = null;

		if (latLngs != null && latLngs.size() != 0) {
			double right, left, top, bottom;

			// Points are compared by Mercator x and y with a world width of 1.0, and the extreme
			// values are projected back to LatLng. The pair is the (left, bottom) and (right, top)
			// corners in that plane, or null for a null or empty list.
			SphericalMercatorProjection projection = new SphericalMercatorProjection(
					1.0);

			left = Double.MAX_VALUE;
			right = Double.MIN_VALUE;
			top = Double.MIN_VALUE; // TODO should a magnitude of the Y
									// coordinate be used instead of plain value?
			bottom = Double.MAX_VALUE;
			for (LatLng latLng : latLngs) {
				Point point = projection.toPoint(latLng);
				if (point.x > right) {
					right = point.x;
				}
				if (point.x < left) {
					left = point.x;
				}
				if (point.y > top) {
					top = point.y;
				}
				if (point.y < bottom) {
					bottom = point.y;
				}
			}
			result = new Pair<LatLng, LatLng>(projection.toLatLng(new Point(left,
					bottom)), projection.toLatLng(new Point(right, top)));
		}

		return result;
	}

	/**
	 * Returns bare file names under files/routes, or null when that directory does not exist yet,
	 * because File.list returns null for a missing directory.
	 */
	public static String[] getStoredRoutes(Context appContext) {
		String path = appContext.getFilesDir().getPath() + "/routes/";
		File dir = new File(path);
		return dir.list();
	}

	/**
	 * Returns the result of File.delete, which is false when the file is absent or cannot be
	 * removed.
	 */
	public static boolean deleteStoredRoute(Context appContext, String fileName) {
		String path = appContext.getFilesDir().getPath() + "/routes/"
				+ fileName;
		return new File(path).delete();
	}

	/**
	 * Sets one stored route aside in files/routes-temp, creating that directory when needed.
	 * restoreStoredRoute, restoreAllStoredRoute and the two delete-moved methods then move it back
	 * or remove it for good. Failures such as a missing source file are only logged.
	 */
	public static void moveStoredRoute(Context appContext, String fileName) {

		String path = appContext.getFilesDir().getPath() + "/routes-temp";
		File tempDir = new File(path);
		String routeFilePath = appContext.getFilesDir().getPath() + "/routes/"
				+ fileName;
		File routeFile = new File(routeFilePath);

		try {
			FileUtils.moveFileToDirectory(routeFile, tempDir, true);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void restoreStoredRoute(Context appContext, String fileName) {

		String path = appContext.getFilesDir().getPath() + "/routes-temp/"
				+ fileName;
		File routeFile = new File(path);
		String routesDirPath = appContext.getFilesDir().getPath() + "/routes";
		File routesDir = new File(routesDirPath);

		try {
			// createDestDir is false, so this fails with a logged IOException when files/routes
			// does not exist. It also fails when a file of the same name is already there.
			FileUtils.moveFileToDirectory(routeFile, routesDir, false);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void restoreAllStoredRoute(Context appContext) {

		String path = appContext.getFilesDir().getPath() + "/routes-temp/";
		File dir = new File(path);
		String routesDirPath = appContext.getFilesDir().getPath() + "/routes";
		File routesDir = new File(routesDirPath);

		// Each file is moved separately, so one failure is logged and the rest are still restored.
		// A missing temp directory makes list return null, and nothing happens.
		String[] files = dir.list();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				try {
					File currFile = new File(path + files[i]);
					FileUtils.moveFileToDirectory(currFile, routesDir, false);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public static void deleteMovedStoredRoutes(Context appContext,
			String fileName) {
		String path = appContext.getFilesDir().getPath() + "/routes-temp/"
				+ fileName;
		// The result of delete is not checked, so a missing file passes silently.
		new File(path).delete();
	}

	public static void deleteAllMovedStoredRoutes(Context appContext) {
		String path = appContext.getFilesDir().getPath() + "/routes-temp";
		File dir = new File(path);
		try {
			// Removes routes-temp with everything in it; a missing directory is not an error, and
			// the next moveStoredRoute creates it again.
			FileUtils.deleteDirectory(dir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean renameStoredRoute(Context appContext,
			String oldFileName, String newFileName) {
		String oldPath = appContext.getFilesDir().getPath() + "/routes/"
				+ oldFileName;
		String newPath = appContext.getFilesDir().getPath() + "/routes/"
				+ newFileName;
		// Both names resolve inside files/routes. File.renameTo returns false instead of throwing
		// when the rename fails, for example when the old file is missing.
		return new File(oldPath).renameTo(new File(newPath));
	}

	/**
	 * A label with up to three numbers. The create overloads put -1 or -1.0 into the slots they do
	 * not set, which marks those slots as unset.
	 */
	public static class TextValue implements Parcelable, Serializable {

		public String text;
		public Integer value;
		public Double value2;
		public Double value3;

		public static TextValue create(String text, Integer value) {
			TextValue result = new TextValue();
			result.text = text;
			result.value = value;
			result.value2 = result.value3 = -1.0;
			return result;
		}

		public static TextValue create(String text, Double value2) {
			TextValue result = new TextValue();
			result.text = text;
			result.value = -1;
			result.value2 = value2;
			result.value3 = -1.0;
			return result;
		}

		public static TextValue create(Integer value, Double value2) {
			TextValue result = new TextValue();
			result.text = "";
			result.value = value;
			result.value2 = value2;
			result.value3 = -1.0;
			return result;
		}

		public static TextValue create(String text, Integer value, Double value2) {
			TextValue result = new TextValue();
			result.text = text;
			result.value = value;
			result.value2 = value2;
			result.value3 = -1.0;
			return result;
		}

		/**
		 * gpxToRoute uses this form for address points, with value2 as latitude and value3 as
		 * longitude.
		 */
		public static TextValue create(String text, Double value2, Double value3) {
			TextValue result = new TextValue();
			result.text = text;
			result.value = -1;
			result.value2 = value2;
			result.value3 = value3;
			return result;
		}

		public TextValue() {
		}

		/**
		 * Reads in the same order that writeToParcel writes.
		 */
		private TextValue(Parcel in) {
			text = in.readString();
			value = in.readInt();
			value2 = in.readDouble();
			value3 = in.readDouble();
		}

		public static final Parcelable.Creator<TextValue> CREATOR = new Parcelable.Creator<TextValue>() {
			public TextValue createFromParcel(Parcel in) {
				return new TextValue(in);
			}

			public TextValue[] newArray(int size) {
				return new TextValue[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * value, value2 and value3 are unboxed when written, so each must be non-null when
		 * parceled; every create overload sets all three.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(text);
			dest.writeInt(value);
			dest.writeDouble(value2);
			dest.writeDouble(value3);
		}

		public static TextValue fromOld(Route.TextValue oldTextValue) {
			TextValue result = new TextValue();

			result.text = oldTextValue.text;
			result.value = oldTextValue.value;
			result.value2 = oldTextValue.value2;
			result.value3 = oldTextValue.value3;

			return result;
		}

		/**
		 * Always returns a new list, which is empty for an empty input; each element is a new
		 * TextValue with the same four fields.
		 */
		public static List<TextValue> fromOld(
				List<Route.TextValue> oldTextValueList) {
			List<TextValue> result = new ArrayList<TextValue>(10);

			TextValue tmpTextValue;
			for (Route.TextValue oldTextValue : oldTextValueList) {
				tmpTextValue = new TextValue();

				tmpTextValue.text = oldTextValue.text;
				tmpTextValue.value = oldTextValue.value;
				tmpTextValue.value2 = oldTextValue.value2;
				tmpTextValue.value3 = oldTextValue.value3;

				result.add(tmpTextValue);
			}

			return result;
		}

		/**
		 * Null entries stay null at the same index, which keeps the five-slot layout of address
		 * points.
		 */
		public static TextValue[] fromOld(Route.TextValue[] oldTextValue) {
			TextValue[] result = new TextValue[oldTextValue.length];

			TextValue tmpTextValue;
			for (int i = 0; i < oldTextValue.length; i++) {
				Route.TextValue oldTextValueItem = oldTextValue[i];

				tmpTextValue = null;
				if (oldTextValueItem != null) {
					tmpTextValue = new TextValue();

					tmpTextValue.text = oldTextValueItem.text;
					tmpTextValue.value = oldTextValueItem.value;
					tmpTextValue.value2 = oldTextValueItem.value2;
					tmpTextValue.value3 = oldTextValueItem.value3;
				}

				result[i] = tmpTextValue;
			}

			return result;
		}
	}

	/**
	 * One path alternative. The constructor creates all four lists, so the add methods work until
	 * a setter replaces a list with null.
	 */
	public static class Variant implements Parcelable, Serializable {

		private static final long serialVersionUID = 4096015784729919242L;

		private List<LatLng> geoPoints;
		private List<Step> instructions;

		private List<TextValue> durations;
		private List<TextValue> distances;

		public List<TextValue> getDistances() {
			return distances;
		}

		public void setDistances(List<TextValue> distances) {
			this.distances = distances;
		}

		public void addDistance(TextValue distance) {
			distances.add(distance);
		}

		public List<TextValue> getDurations() {
			return durations;
		}

		public void setDurations(List<TextValue> durations) {
			this.durations = durations;
		}

		public void addDuration(TextValue duration) {
			durations.add(duration);
		}

		public List<LatLng> getGeoPoints() {
			return geoPoints;
		}

		public void setGeoPoints(List<LatLng> geoPoints) {
			this.geoPoints = geoPoints;
		}

		public void addGeoPoint(LatLng geoPoint) {
			geoPoints.add(geoPoint);
		}

		public List<Step> getInstructions() {
			return instructions;
		}

		public void setInstructions(List<Step> instructions) {
			this.instructions = instructions;
		}

		/**
		 * Builds new Step objects from Route.Step, copying nine fields. The polyline list and
		 * point are assigned by reference, so they are shared with the Route steps.
		 */
		public void setInstructionsFromOld(List<Route.Step> oldInstructions) {
			List<Step> instructions = new ArrayList<Step>(50);
			for (Route.Step oldStep : oldInstructions) {
				Step step = new Step();
				step.polyline = oldStep.polyline;
				step.point = oldStep.point;
				step.instruction = oldStep.instruction;
				step.duration = oldStep.duration;
				step.distance = oldStep.distance;
				step.maneuver = oldStep.maneuver;
				step.durationValue = oldStep.durationValue;
				step.distanceValue = oldStep.distanceValue;
				step.number = oldStep.number;
				instructions.add(step);
			}
			setInstructions(instructions);
		}

		public void addInstruction(Step instruction) {
			instructions.add(instruction);
		}

		public Variant() {
			geoPoints = new ArrayList<LatLng>(50);
			instructions = new ArrayList<Step>(50);

			durations = new ArrayList<TextValue>(50);
			distances = new ArrayList<TextValue>(50);

		}

		/**
		 * Reads the four lists in write order: points, steps, distances, then durations. Distances
		 * come before durations in both methods.
		 */
		private Variant(Parcel in) {
			this();

			in.readList(geoPoints, LatLng.class.getClassLoader());
			// The class loader here only needs to reach Step, which is nested in RouteV2 and is
			// loaded by the same loader.
			in.readList(instructions, RouteV2.class.getClassLoader());

			in.readList(distances, TextValue.class.getClassLoader());
			in.readList(durations, TextValue.class.getClassLoader());
		}

		public static final Parcelable.Creator<Variant> CREATOR = new Parcelable.Creator<Variant>() {
			public Variant createFromParcel(Parcel in) {
				return new Variant(in);
			}

			public Variant[] newArray(int size) {
				return new Variant[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Any change to this order must be mirrored in the Parcel constructor above.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {

			dest.writeList(geoPoints);
			dest.writeList(instructions);

			dest.writeList(distances);
			dest.writeList(durations);
		}
	}

	/**
	 * Plain holder of transit data attached to a Step. Both Parcel methods use the order
	 * departure, arrival, line, vehicle type, stop count.
	 */
	public static class Transit implements Parcelable, Serializable {

		private static final long serialVersionUID = 1L;
		public String departureStopName;
		public String arrivalStopName;
		public String vehicleType;
		public String lineName;
		public int numStops;

		public Transit() {
		}

		/**
		 * lineName is read before vehicleType to match writeToParcel, not the order of the field
		 * declarations.
		 */
		private Transit(Parcel in) {

			departureStopName = in.readString();
			arrivalStopName = in.readString();
			lineName = in.readString();
			vehicleType = in.readString();

			numStops = in.readInt();
		}

		public static final Parcelable.Creator<Transit> CREATOR = new Parcelable.Creator<Transit>() {
			public Transit createFromParcel(Parcel in) {
				return new Transit(in);
			}

			public Transit[] newArray(int size) {
				return new Transit[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

			dest.writeString(departureStopName);
			dest.writeString(arrivalStopName);
			dest.writeString(lineName);
			dest.writeString(vehicleType);

			dest.writeInt(numStops);
		}
	}

	/**
	 * One instruction with its own polyline. number, the two int values and isSubStep default to 0
	 * or false when not set.
	 */
	public static class Step implements Parcelable, Serializable {

		private static final long serialVersionUID = 5087498338777140614L;

		public List<LatLng> polyline;
		public LatLng point;
		public String instruction;
		public String duration;
		public String distance;
		public String maneuver;
		public int durationValue;
		public int distanceValue;

		public int number;

		public String mode;
		public Transit transit;

		public boolean isSubStep;

		public Step() {
			polyline = new ArrayList<LatLng>(100);
		}

		/**
		 * Creates its own empty polyline, the same as the no-argument constructor, so adding
		 * points never meets a null list.
		 */
		public Step(LatLng pt) {
			polyline = new ArrayList<LatLng>(100);
			point = pt;
		}

		/**
		 * Reads the fields in writeToParcel's order. The last three are wrapped so that if reading
		 * them throws, the step keeps what was already read and mode, transit and isSubStep stay
		 * null or false.
		 */
		private Step(Parcel in) {

			polyline = new ArrayList<LatLng>(100);
			in.readList(polyline, LatLng.class.getClassLoader());

			point = (LatLng) in.readValue(LatLng.class.getClassLoader());

			instruction = in.readString();
			duration = in.readString();
			distance = in.readString();
			maneuver = in.readString();

			durationValue = in.readInt();
			distanceValue = in.readInt();

			number = in.readInt();
			try {
				mode = in.readString();
				// transit may be null; writeValue and readValue carry a null through unchanged.
				transit = (Transit) in.readValue(Transit.class.getClassLoader());
				isSubStep = in.readInt() != 0;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public static final Parcelable.Creator<Step> CREATOR = new Parcelable.Creator<Step>() {
			public Step createFromParcel(Parcel in) {
				return new Step(in);
			}

			public Step[] newArray(int size) {
				return new Step[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * The Parcel constructor reads these fields back in this same sequence.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {

			dest.writeList(polyline);
			dest.writeValue(point);
			dest.writeString(instruction);
			dest.writeString(duration);
			dest.writeString(distance);
			dest.writeString(maneuver);

			dest.writeInt(durationValue);
			dest.writeInt(distanceValue);

			dest.writeInt(number);

			dest.writeString(mode);
			dest.writeValue(transit);
			// isSubStep is written as the int 1 or 0 and read back as true for any nonzero value.
			dest.writeInt(isSubStep ? 1 : 0);
		}
	}
}
