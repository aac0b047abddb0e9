/*
 * Loads preset camera animations from a bundled property-list XML asset and hands them out by
 * index through one lazily created instance. parseXml streams the asset with a pull parser into a
 * small tree of arrays, keyed dictionaries and scalar values, where each child points back to its
 * container through a weak reference. parseAnimationInfoList then walks that tree and builds one
 * AnimationInfo per top-level dictionary. Each view point becomes a ViewPoint through
 * createViewPoint, which turns a Cartesian direction into two angles. reset runs the two steps in
 * that order and replaces the stored list, which getPresetAnimation reads.
 */
package com.calnotor.animation;

import android.util.Log;

import com.jalnevo.util.Vector2;
import com.jalnevo.util.Vector3;
import com.calnotor.CalnoTorApplication;
import com.galvitro.convertlibrary.tween.values.TimingFunction;
import com.calnotor.model.Projection;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/*
 loading and generating view points.
 Point by a point, this class generates ViewPoint objects from loaded parameters that defined in the xml file
 */
public class ViewPointGenerator
{
    /**
     * The asset opened by parseXml is kInfoFileName + "." + kInfoFileType, which gives
     * "AnimationsInfo.plist" under the app's assets.
     */
    private static String TAG = "ViewPointGenerator";
    private static String kInfoFileName = "AnimationsInfo";
    private static String kInfoExportFileName = "ExportAnimationInfo.plist";
    private static String kInfoFileType = "plist";

    /**
     * Dictionary keys read from the parsed tree; the view-point keys and the animation-level keys
     * (id, name, type, projection, view_points) share this one set.
     */
    private static String kInfoKeyCoordinate = "coordinate";
    private static String kInfoKeyDirection = "direction";
    private static String kInfoKeyCoordinateX = "x";
    private static String kInfoKeyCoordinateY = "y";
    private static String kInfoKeyCoordinateZ = "z";
    private static String kInfoKeyEasing = "easing_type";
    private static String kInfoKeyAOV = "angle_of_view";
    private static String kInfoKeyDuration = "duration";
    private static String kInfoKeyDelayTime = "delayTime";
    private static String kInfoKeyProjection = "projection";
    private static String kInfoKeyId = "id";
    private static String kInfoKeyName = "name";
    private static String kInfoKeyType = "type";
    private static String kInfoKeyViewPoints = "view_points";
    private static String kInfoKeyImageName = "image_file";
    private static String kInfoKeyTimestamp = "timestamp";

    // Projection type
    private static String kProjectionTypePlain = "plain";
    /**
     * Strings matched by toProjectionType; the match is exact and case-sensitive.
     */
    private static String kProjectionTypeMirrorBallStr = "mirror_ball";
    private static String kProjectionTypeLittlePlanetStr = "little_planet";
    private static String kProjectionTypeFlatStr = "flat";
    private static String kProjectionTypeStraightStr = "straight";

    // Easing Type
    public static String kEasingFunctionLinearStr = "linear";
    public static String kEasingFunctionQuadInStr = "quad_in";
    public static String kEasingFunctionQuadOutStr = "quad_out";
    public static String kEasingFunctionQuadInOutStr = "quad_in_out";
    private static String kEasingFunctionCubicInStr = "cubic_in";
    private static String kEasingFunctionCubicOutStr = "cubic_out";
    private static String kEasingFunctionCubicInOutStr = "cubic_in_out";
    public static String kEasingFunctionQuartInStr = "quart_in";
    public static String kEasingFunctionQuartOutStr = "quart_out";
    private static String kEasingFunctionQuartInOutStr = "quart_in_out";
    private static String kEasingFunctionQuintInStr = "quint_in";
    private static String kEasingFunctionQuintOutStr = "quint_out";
    private static String kEasingFunctionQuintInOutStr = "quint_in_out";
    private static String kEasingFunctionExpoInStr = "expo_in";
    private static String kEasingFunctionExpoOutStr = "expo_out";
    public static String kEasingFunctionExpoInOutStr = "expo_in_out";
    private static String kEasingFunctionCircInStr = "circ_in";
    private static String kEasingFunctionCircOutStr = "circ_out";
    private static String kEasingFunctionCircInOutStr = "circ_in_out";
    private static String kEasingFunctionSineInStr = "sine_in";
    private static String kEasingFunctionSineOutStr = "sine_out";
    private static String kEasingFunctionSineInOutStr = "sine_in_out";
    private static String kEasingFunctionElasticInStr = "elastic_in";
    private static String kEasingFunctionElasticOutStr = "elastic_out";
    private static String kEasingFunctionElasticInOutStr = "elastic_in_out";
    private static String kEasingFunctionBounceInStr = "bounce_in";
    private static String kEasingFunctionBounceOutStr = "bounce_out";
    private static String kEasingFunctionBounceInOutStr = "bounce_in_out";
    private static String kEasingFunctionBackInStr = "back_in";
    private static String kEasingFunctionBackOutStr = "back_out";
    public static String kEasingFunctionBackInOutStr = "back_in_out";

    /**
     * Plist element names that drive parseXml: array and dict open containers, string, integer and
     * real make scalar leaves, and key names the next node.
     */
    private static String kTagDictionary = "dict";
    private static String kTagArray = "array";
    private static String kTagInteger = "integer";
    private static String kTagString = "string";
    private static String kTagReal = "real";
    private static String kTagKey = "key";

    private static String kAnimationInfoValueDefault = "";



    /**
     * Created on the first sharedInstance call and kept for the life of the process.
     */
    private static ViewPointGenerator mInstance;

    // presetAnimations are loaded from the AnimationsInfo.plist file in xml format
    private List<AnimationInfo> presetAnimations = new ArrayList<AnimationInfo>();

    /**
     * The constructor loads the presets at once, so the first sharedInstance call pays for the
     * asset read and parse.
     */
    private ViewPointGenerator() {
        reset();
    }

    /**
     * Re-reads the asset and rebuilds presetAnimations. If the asset cannot be opened or parsed,
     * parseXml returns null and the previously loaded list is kept unchanged.
     */
    public void reset() {
        xmlBase elem = parseXml();
        parseAnimationInfoList(elem);
    }

    public static ViewPointGenerator sharedInstance() {
        if (mInstance == null){
            mInstance = new ViewPointGenerator();
        }
        return mInstance;
    }

    /**
     * Node of the parsed plist tree. key holds the text of the preceding key element, or "" when
     * none was seen. parent is the container the node was added to, or null for the root.
     */
    abstract class xmlBase{
        public String key;
        public WeakReference<xmlBase> parent;

        /**
         * Returns null both for the root and when the referenced container is gone. During parsing
         * that cannot happen, because rootNode holds the root and every container holds its
         * children strongly.
         */
        public xmlBase getParent() {
            if(parent == null)
                return null;
            return parent.get();
        }
        public abstract void addChild(xmlBase child);
    }

    /**
     * Leaf for string, integer and real elements. value stays null if the element had no non-blank
     * text.
     */
    class xmlValue extends xmlBase{
        // value
        public String value;

        public int getIntValue() {
            return Integer.parseInt(value);
        }

        public double getDoubleValue() {
            return Double.parseDouble(value);
        }

        // not have child
        public void addChild(xmlBase child) {}
    }

    /**
     * Keeps children in document order. Children are added under whatever key they carry, which
     * for array items is simply the last key text seen.
     */
    class xmlArray extends xmlBase{
        // type array
        public List<xmlBase> array;


        xmlArray() {
            array = new ArrayList<>();
        }

        public void addChild(xmlBase child) {
            child.parent = new WeakReference<>(this);
            array.add(child);
        }
    }

    /**
     * A LinkedHashMap keeps insertion order, and a repeated key replaces the earlier child while
     * keeping its original position.
     */
    class xmlDictionary extends xmlBase{
        public Map<String, xmlBase> dictionary;

        xmlDictionary() {
            dictionary = new LinkedHashMap<>();
        }

        // type dict
        public void addChild(xmlBase child) {
            child.parent = new WeakReference<>(this);
            dictionary.put(child.key, child);
        }

        /**
         * The key must map to a scalar node, because the lookup is cast to xmlValue. A missing key
         * gives "".
         */
        public String getValue(String key) {
            xmlValue value = ((xmlValue)dictionary.get(key));
            return value == null ? "" : value.value;
        }

        public double getDoubleValue(String key) {
            String value = getValue(key);
            return value == null ? 0 : Double.parseDouble(value);
        }

        public int getIntValue(String key) {
            String value = getValue(key);
            return value == null ? 0 : Integer.parseInt(value);
        }
    }

    /**
     * Builds the tree under an extra xmlArray wrapper, so the plist's own top-level array ends up
     * as child 0 of the returned node. The outer plist element is neither a container nor a
     * scalar, so it adds no node.
     */
    private xmlBase parseXml() {
        // Analyze the AnimationsInfo.plist asset with XML format
        xmlBase rootNode = null;
        String mFileName = kInfoFileName;
        InputStream inStream = null;

        try {
            // On failure to open, null is returned before any tree exists.
            inStream = CalnoTorApplication.getApplication().getAssets().open(mFileName +"."+ kInfoFileType);

        } catch (IOException e) {
            e.printStackTrace();
            return rootNode;

        }
        rootNode = new xmlArray();
        // the node currently receiving children; it is also what gets returned
        xmlBase parent = rootNode;
        try {
            XmlPullParserFactory fac = XmlPullParserFactory.newInstance();
            fac.setNamespaceAware(true);
            XmlPullParser parser = fac.newPullParser();

            // The stream is decoded as UTF-8 regardless of any encoding stated in the XML
            // prologue.
            parser.setInput(inStream, "UTF-8");
            xmlBase currentNode = rootNode;
            String elemType = "";
            String currentKey = "";
            // A continue in the loop still runs parser.next(), so skipped events do not stall
            // parsing.
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    System.out.println("Start document");
                } else if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    // elemType records the tag whose text may follow. It is cleared on every end
                    // tag, so whitespace between elements is never read as a key or a value.
                    elemType = tagName;
                    if(kTagKey.equals(parser.getName())){
                        // Clearing currentKey here keeps an empty key element from reusing the
                        // previous key.
                        currentKey = "";
                    }
                    if (kTagArray.equals(tagName)) {
                        currentNode = new xmlArray();
                        currentNode.key = currentKey;
                        parent.addChild(currentNode);
                        parent = currentNode;
                    }
                    if (kTagDictionary.equals(tagName)) {
                        currentNode = new xmlDictionary();
                        currentNode.key = currentKey;
                        parent.addChild(currentNode);
                        parent = currentNode;
                    }
                    if (kTagString.equals(tagName)||
                            kTagInteger.equals(tagName)||
                            kTagReal.equals(tagName)) {

                        // Scalars are added at once and do not become parent; their text arrives
                        // in the following TEXT event and is stored into currentNode.
                        currentNode = new xmlValue();
                        currentNode.key = currentKey;
                        parent.addChild(currentNode);
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    String tagName = parser.getName();
                    elemType = "";
                    if(kTagArray.equals(tagName)|| kTagDictionary.equals(tagName)){
                        // Only containers change depth. For example, in array > dict > key,
                        // string, the string's end tag leaves parent on the dict, and the dict's
                        // end tag returns it to the array.
                        parent = parent.getParent();
                    }

                } else if (eventType == XmlPullParser.TEXT) {
                    // Surrounding whitespace is trimmed. An element whose text is blank therefore
                    // keeps a null value, or for key elements keeps currentKey as "".
                    String nodeValue = parser.getText().trim();
                    if (nodeValue.isEmpty()) {
                        continue;
                    }
                    // The key text is held until the next node is created, and that node takes it
                    // as its key, whether it is a scalar, an array or a dict.
                    if (kTagKey.equals(elemType)) {
                        currentKey = nodeValue;
                    }
                    if (kTagString.equals(elemType) ||
                            kTagInteger.equals(elemType) ||
                            kTagReal.equals(elemType)) {
                        if(currentNode instanceof xmlValue) {
                            ((xmlValue)currentNode).value = nodeValue;
                        }
                    }
                }
            }
            System.out.println("End document");
            Log.d(TAG, "");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // inStream is non-null here because a failed open returned earlier.
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Once every array and dict has closed, this is rootNode again. If an exception stopped
        // parsing, null is returned above instead.
        return parent;

    }

    /**
     * The tree must have this shape: the wrapper's child 0 is an array of dictionaries. Each of
     * these holds a view_points array of dictionaries, and each of those holds a coordinate
     * dictionary with x, y and z. A null tree leaves presetAnimations as it was.
     */
    private void parseAnimationInfoList(xmlBase rootNode) {
        AnimationInfo animationInfo = null;
        ViewPoint viewPoint = null;
        if (rootNode == null)
            return;

        // Clearing first makes reset replace the presets instead of appending to them.
        presetAnimations.clear();
        xmlArray nodeArray = (xmlArray)rootNode;
        xmlArray topArray = (xmlArray)nodeArray.array.get(0);

        // Animation order and so getPresetAnimation indices follow the order of dictionaries in
        // the asset; the id value inside each one is stored separately and does not affect the
        // index.
        for(xmlBase elem: topArray.array) {
            List<ViewPoint> viewPoints = new ArrayList<ViewPoint>();
            xmlDictionary nodeElem = (xmlDictionary)elem;
            xmlArray nodeViewPoints = (xmlArray) nodeElem.dictionary.get(kInfoKeyViewPoints);
            for (xmlBase viewpointElem : nodeViewPoints.array) {
                xmlDictionary nodeViewpoint_elem = (xmlDictionary)viewpointElem;
                int id = nodeViewpoint_elem.getIntValue(kInfoKeyId);

                xmlDictionary cordinateElem = (xmlDictionary)nodeViewpoint_elem.dictionary.get(kInfoKeyCoordinate);
                Vector3 coordinate = new Vector3(cordinateElem.getDoubleValue(kInfoKeyCoordinateX),
                        cordinateElem.getDoubleValue(kInfoKeyCoordinateY),
                        cordinateElem.getDoubleValue(kInfoKeyCoordinateZ));

                double angleOfView = nodeViewpoint_elem.getDoubleValue(kInfoKeyAOV);
                ViewPoint.AnimationDirection direction =
                        ViewPoint.AnimationDirection.parse(nodeViewpoint_elem.getValue(kInfoKeyDirection));
                TimingFunction easingType =
                        parseEasingType(nodeViewpoint_elem.getValue(kInfoKeyEasing));
                double duration = nodeViewpoint_elem.getDoubleValue(kInfoKeyDuration);
                double delayTime = nodeViewpoint_elem.getDoubleValue(kInfoKeyDelayTime);
                viewPoint = createViewPoint(id, coordinate, angleOfView, duration,
                        easingType, direction, delayTime);
                viewPoints.add(viewPoint);
            }

            AnimationInfo.AnimationType type = AnimationInfo.AnimationType.parse(nodeElem.getValue(kInfoKeyType));
            // The projection string goes through toProjectionType, so an absent or unrecognised
            // value becomes MIRROR_BALL.
            Projection.ProjectionType projectionType = toProjectionType(nodeElem.getValue(kInfoKeyProjection));

            int num = nodeElem.getIntValue(kInfoKeyId);
            animationInfo = new AnimationInfo(num, nodeElem.getValue(kInfoKeyName),
                    type, projectionType, viewPoints);
            presetAnimations.add(animationInfo);
        }

    }

    /**
     * Maps the plist projection names to ProjectionType: flat gives EQUIRECTANGULAR and straight
     * gives RECTILINEAR. Any other string, null included, falls through to MIRROR_BALL.
     */
    private Projection.ProjectionType toProjectionType(
            String elem) {
        if (kProjectionTypeMirrorBallStr.equals(elem)) {
            return Projection.ProjectionType.MIRROR_BALL;
        } else if (kProjectionTypeLittlePlanetStr.equals(elem)) {
            return Projection.ProjectionType.LITTLE_PLANET;
        } else if (kProjectionTypeFlatStr.equals(elem)) {
            return Projection.ProjectionType.EQUIRECTANGULAR;
        } else if (kProjectionTypeStraightStr.equals(elem)) {
            return Projection.ProjectionType.RECTILINEAR;
        }
        return Projection.ProjectionType.MIRROR_BALL;
    }

    // create ViewPoint with the parameters written in XML file
    private ViewPoint createViewPoint(int id, Vector3 coordinate,
                                      double angleOfView, double duration,
                                      TimingFunction easingType,
                                      ViewPoint.AnimationDirection direction,
                                      double delayTime) {
        // The radius 1.0 treats the coordinate as a unit direction, so y must lie in [-1, 1] for
        // asin to give a number.
        Vector3 sphericalCoordinate = toSphericalPolarCordinates(coordinate, 1.0);
        double lambda, phi;

        // lambda becomes atan2(z, x) wrapped into [0, 2π). For example, (0, 0, 1) gives theta −π/2
        // and lambda π/2, while (0, 0, -1) gives theta π/2 and lambda 2π − π/2 = 3π/2.
        lambda = sphericalCoordinate.getZ() <= 0.0 ? Math.abs(sphericalCoordinate.getZ()) :
                2 * Math.PI - sphericalCoordinate.getZ();
        // phi becomes asin(y) moved into the positive range. y = 1 gives π/2, y = -1 gives 2π −
        // π/2 = 3π/2, and y = 0 gives 2π, since zero takes the first branch.
        phi = sphericalCoordinate.getY() <= 0.0 ? 2 * Math.PI + sphericalCoordinate.getY() :
                sphericalCoordinate.getY();

        Vector2 rotation2Axis = new Vector2(lambda, phi);
        Log.d(TAG, String.format("create ViewPoint lambda:%f phi:%f angleOfView:%f",
                rotation2Axis.x, rotation2Axis.y, angleOfView));

        return new ViewPoint(id, rotation2Axis, angleOfView, duration, easingType,
                direction, delayTime);
    }


    /**
     * Returns (radius, elevation, negated azimuth), with elevation asin(y / radius) in [-π/2, π/2]
     * and azimuth −atan2(z, x) in [-π, π].
     */
    private Vector3 toSphericalPolarCordinates(Vector3 vector, double radius) {
        double phi = Math.asin(vector.getY()/radius);
        double theta = -Math.atan2(vector.getZ(), vector.getX());

        return new Vector3(radius, phi, theta);
    }

    private Vector3 parseCoordinate(xmlValue x, xmlValue y, xmlValue z) {
        return new Vector3(x.getDoubleValue(), y.getDoubleValue(),z.getDoubleValue());
    }

    /**
     * Only quad_out, quad_in and quad_in_out are recognised. Every other string, null included,
     * returns LINEAR.
     */
    private TimingFunction parseEasingType(String value) {

        TimingFunction easingType = TimingFunction.LINEAR;
        if (kEasingFunctionQuadOutStr.equals(value)) {
            easingType = TimingFunction.QUAD_OUT;
        }
        else if (kEasingFunctionQuadInStr.equals(value)) {
            easingType = TimingFunction.QUAD_IN;
        }
        else if (kEasingFunctionQuadInOutStr.equals(value)) {
            easingType = TimingFunction.QUAD_IN_OUT;
        }
        return easingType;
    }

    enum AnimationInfoSaveErrorType {
        kErrorTypeInvalidFormat,
        kErrrorTypeNotFound,
        kErrorTypeTerminate,// cancel saving
    }

    /**
     * num is the position in load order, not the id read from the asset. A value at or past the
     * list size returns null; num must not be negative.
     */
    public AnimationInfo getPresetAnimation(int num) {
        if(num >= presetAnimations.size())
            return null;
        return presetAnimations.get(num);
    }
}
