// Stand-in for AndroidGPX's GpxParser (not served): reads a GPX stream with Android's
// XmlPullParser into a GPXDocument (tracks with segments and track points, routes with route
// points, waypoints; names, latitudes and longitudes) and reports start, completion and errors to
// its listener. parse() runs on the calling thread, so the listener is called on it too, and
// closes the stream when done.
package com.codebutchery.androidgpx.xml;

import android.util.Xml;

import com.codebutchery.androidgpx.data.GPXDocument;
import com.codebutchery.androidgpx.data.GPXRoute;
import com.codebutchery.androidgpx.data.GPXRoutePoint;
import com.codebutchery.androidgpx.data.GPXSegment;
import com.codebutchery.androidgpx.data.GPXTrack;
import com.codebutchery.androidgpx.data.GPXTrackPoint;
import com.codebutchery.androidgpx.data.GPXWayPoint;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GpxParser {

    public interface GpxParserListener {
        void onGpxParseStarted();

        void onGpxParseCompleted(GPXDocument document);

        /** url is null here (a stream has none); line is the error message. */
        void onGpxParseError(String url, String line, int lineNumber, int columnCount);
    }

    /** Progress reports; the app passes none and nothing is reported. */
    public interface GpxParserProgressListener {
    }

    private final InputStream input;
    private final GpxParserListener listener;

    public GpxParser(InputStream input, GpxParserListener listener, GpxParserProgressListener progressListener) {
        this.input = input;
        this.listener = listener;
    }

    public void parse() {
        listener.onGpxParseStarted();
        XmlPullParser parser = Xml.newPullParser();
        GPXDocument document = null;
        try {
            parser.setInput(input, null);
            List<GPXTrack> tracks = new ArrayList<>();
            List<GPXRoute> routes = new ArrayList<>();
            List<GPXWayPoint> wayPoints = new ArrayList<>();
            List<GPXSegment> segments = null;
            List<GPXTrackPoint> trackPoints = null;
            List<GPXRoutePoint> routePoints = null;
            String containerName = null;
            String pointName = null;
            Double lat = null;
            Double lon = null;
            boolean inPoint = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if (tag.equals("trk")) {
                        segments = new ArrayList<>();
                        containerName = null;
                    } else if (tag.equals("trkseg")) {
                        trackPoints = new ArrayList<>();
                    } else if (tag.equals("rte")) {
                        routePoints = new ArrayList<>();
                        containerName = null;
                    } else if (tag.equals("trkpt") || tag.equals("rtept") || tag.equals("wpt")) {
                        lat = Double.valueOf(parser.getAttributeValue(null, "lat"));
                        lon = Double.valueOf(parser.getAttributeValue(null, "lon"));
                        pointName = null;
                        inPoint = true;
                    } else if (tag.equals("name")) {
                        // A name belongs to the point, track or route it is in; others are skipped.
                        String name = parser.nextText();
                        if (inPoint) {
                            pointName = name;
                        } else if (segments != null || routePoints != null) {
                            containerName = name;
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (tag.equals("trkpt")) {
                        trackPoints.add(new GPXTrackPoint(lat, lon, pointName));
                        inPoint = false;
                    } else if (tag.equals("rtept")) {
                        routePoints.add(new GPXRoutePoint(lat, lon, pointName));
                        inPoint = false;
                    } else if (tag.equals("wpt")) {
                        wayPoints.add(new GPXWayPoint(lat, lon, pointName));
                        inPoint = false;
                    } else if (tag.equals("trkseg")) {
                        segments.add(new GPXSegment(trackPoints));
                        trackPoints = null;
                    } else if (tag.equals("trk")) {
                        tracks.add(new GPXTrack(containerName, segments));
                        segments = null;
                    } else if (tag.equals("rte")) {
                        routes.add(new GPXRoute(containerName, routePoints));
                        routePoints = null;
                    }
                }
            }
            if (parser.getDepth() > 0) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
            document = new GPXDocument(tracks, routes, wayPoints);
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            // RuntimeException: a point without a valid lat or lon, or one outside its parent.
            listener.onGpxParseError(null, e.getMessage(), parser.getLineNumber(), parser.getColumnNumber());
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (document != null) {
            listener.onGpxParseCompleted(document);
        }
    }
}
