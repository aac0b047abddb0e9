/*
 * Loads preset camera animations from a property-list asset once, at construction. parseXml
 * streams the asset with XmlPullParser into a tree of XmlArray, XmlDictionary and XmlValue nodes,
 * each child holding a weak link to its container so the parser can climb back up on closing tags.
 * parseAnimationInfoList then reads the first top-level array as a list of animation dictionaries,
 * turning each view_points entry into a ViewPoint whose Cartesian coordinate becomes two angles in
 * radians, paired with a camera centred on the real display size. Results keep file order and are
 * fetched by index through getPresetAnimation.
 */
package com.galvitro.convertlibrary.tween

import android.content.Context
import android.graphics.Point
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.galvitro.convertlibrary.tween.values.AnimationData
import com.galvitro.convertlibrary.tween.values.AnimationDirection
import com.galvitro.convertlibrary.tween.values.AnimationInfo
import com.galvitro.convertlibrary.tween.values.CameraAngle
import com.galvitro.convertlibrary.tween.values.ProjectionType
import com.galvitro.convertlibrary.tween.values.TimingFunction
import com.galvitro.mathlibrary.math.Vector2
import com.galvitro.mathlibrary.math.Vector3

import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.text.Charsets

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

import timber.log.Timber

/**
 * ViewPointを発行するクラス
 */
class ViewPointGenerator(context: Context) {
    /**
     * Node of the parsed plist tree; key is the text of the last key element read before this
     * node, and parent lets parsing return to the enclosing container.
     */
    abstract inner class XmlBase {
        var key: String? = null
        var parent: WeakReference<XmlBase>? = null

        val parentXml: XmlBase?
            get() = parent?.get()

        abstract fun addChild(child: XmlBase)
    }

    /**
     * Keeps children in document order; their keys are stored but not used for lookup.
     */
    inner class XmlArray : XmlBase() {
        var array: MutableList<XmlBase> = ArrayList()

        override fun addChild(child: XmlBase) {
            child.parent = WeakReference(this)

            array.add(child)
        }
    }

    /**
     * Children are found by key and kept in insertion order; a repeated key replaces the earlier
     * child.
     */
    inner class XmlDictionary : XmlBase() {
        var dictionary: MutableMap<String?, XmlBase> = LinkedHashMap()

        override fun addChild(child: XmlBase) {
            child.parent = WeakReference(this)

            dictionary[child.key] = child
        }

        /**
         * A missing key yields an empty string, so getDoubleValue and getIntValue then throw
         * NumberFormatException; a key bound to a container fails the cast.
         */
        fun getValue(key: String): String? {
            val value = dictionary[key] as XmlValue?
            return if (value == null) "" else value.value
        }

        fun getDoubleValue(key: String): Double {
            return getValue(key)?.toDouble() ?: 0.0
        }

        fun getIntValue(key: String): Int {
            return getValue(key)?.toInt() ?: 0
        }
    }

    /**
     * Leaf for string, integer and real elements; value holds the trimmed text, still unparsed.
     */
    inner class XmlValue : XmlBase() {
        var value: String? = null

        override fun addChild(child: XmlBase) {
        }
    }

    private val presetAnimationList: ArrayList<AnimationInfo> = ArrayList()

    /**
     * Indexes past the end give null; the list is empty when the asset could not be opened.
     */
    fun getPresetAnimation(index: Int): AnimationInfo? {
        return if (index >= presetAnimationList.size) {
            null
        } else presetAnimationList[index]
    }

    /**
     * Returns the sentinel root array, whose first child is the document's outermost array or
     * dict; on a parse error the node open at that moment is returned with whatever was built so
     * far.
     */
    private fun parseXml(context: Context): XmlBase? {
        var stream: InputStream? = null
        try {
            stream = context.assets.open(PLIST)
        } catch (e: IOException) {
            Timber.e(e)

            return null
        }

        // Sentinel root: top-level containers attach under it so the tree has a single entry
        // point.
        var xmlObject: XmlBase = XmlArray()
        try {
            // XMLPullParserの生成
            val factory = XmlPullParserFactory.newInstance()

            //XMLパーサーに要素を分析させる
            factory.isNamespaceAware = true
            val xpp = factory.newPullParser()
            xpp.setInput(stream, Charsets.UTF_8.toString())
            var eventType = xpp.eventType
            // key persists until the next key element starts, so elements inside arrays also carry
            // the last key read; only dictionaries look children up by it.
            var key = ""
            var tagName = ""
            var item = xmlObject
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_DOCUMENT -> Timber.d("Start document")
                    XmlPullParser.START_TAG -> {
                        // Remembered so TEXT events know which element their text belongs to;
                        // cleared on every end tag so text after a closing tag is ignored.
                        tagName = xpp.name

                        // ここからキーを保持
                        if (xpp.name == TAG_KEY) {
                            key = ""
                        }
                        // Containers become the current node so following elements nest inside
                        // them.
                        if (xpp.name == TAG_ARRAY) {
                            val xmlArray = XmlArray()
                            xmlArray.key = key
                            item = xmlArray
                            xmlObject.addChild(xmlArray)
                            xmlObject = xmlArray
                        }
                        if (xpp.name == TAG_DICTIONARY) {
                            val xmlDictionary = XmlDictionary()
                            xmlDictionary.key = key
                            item = xmlDictionary
                            xmlObject.addChild(xmlDictionary)
                            xmlObject = xmlDictionary
                        }
                        // Leaf values are attached but do not become current; item points at them
                        // so the next TEXT event fills in value.
                        if (xpp.name == TAG_STRING || xpp.name == TAG_INTEGER || xpp.name == TAG_REAL) {
                            val xmlValue = XmlValue()
                            xmlValue.key = key
                            item = xmlValue
                            xmlObject.addChild(xmlValue)
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        if (xpp.name == TAG_ARRAY || xpp.name == TAG_DICTIONARY) {
                            // Climbs to the enclosing container through the weak parent link set
                            // by addChild.
                            xmlObject = xmlObject.parentXml!!
                        }
                        tagName = ""
                    }
                    XmlPullParser.TEXT -> {
                        // Trimming strips whitespace and control characters, so indentation-only
                        // text is skipped.
                        val data = xpp.text.trim { it <= ' ' }
                        if (data.isNotEmpty()) {
                            if (tagName == TAG_KEY) {
                                key = data
                            }
                            if (tagName == TAG_STRING || tagName == TAG_INTEGER || tagName == TAG_REAL) {
                                if (item is XmlValue) {
                                    item.value = data
                                }
                            }
                        }
                    }
                }
                eventType = xpp.next()
            }
            Timber.d("End document")
        } catch (e: Exception) {
            Timber.e(e)
        } finally {
            try {
                stream?.close()
            } catch (e: IOException) {
                Timber.e(e)
            }
        }

        return xmlObject
    }

    /**
     * Expects root.array[0] to be an array of dictionaries, each with view_points and projection;
     * a missing entry or wrong node type throws from a cast or !! and propagates out of the
     * constructor.
     */
    private fun parseAnimationInfoList(xmlObject: XmlBase, context: Context) {
        // リセット
        presetAnimationList.clear()

        // 先頭のアニメーションリスト取得
        val listArray = ((xmlObject as XmlArray).array[0] as XmlArray).array

        // アニメーションリスト解析
        for (animationListObject in listArray) {
            animationListObject as XmlDictionary

            // view_pointsの配列を取得
            val xmlArray = animationListObject.dictionary[INFO_KEY_VIEWPOINTS] as XmlArray?

            val viewPointList = ArrayList<ViewPoint>()

            // ViewPointデータリストを生成
            for (viewPoint in xmlArray!!.array) {
                viewPoint as XmlDictionary

                // ViewPoint構成要素
                val id = viewPoint.getIntValue(INFO_KEY_ID)

                // 座標
                val coordinate = viewPoint.dictionary[INFO_KEY_COORDINATE] as XmlDictionary?
                val position = Vector3(
                        coordinate!!.getDoubleValue(INFO_KEY_COORDINATE_X),
                        coordinate.getDoubleValue(INFO_KEY_COORDINATE_Y),
                        coordinate.getDoubleValue(INFO_KEY_COORDINATE_Z)
                )
                // 画角
                val angleOfView = viewPoint.getDoubleValue(INFO_KEY_AOV)
                // 時間
                val duration = viewPoint.getDoubleValue(INFO_KEY_DURATION)
                // A missing direction key passes an empty string on; a null lookup result throws
                // here.
                val direction = AnimationDirection.getFromDirection(viewPoint.getValue(INFO_KEY_DIRECTION)!!)!!
                val timingFunction = TimingFunction.getFromValue(viewPoint.getValue(INFO_KEY_EASING))
                val delayTime = viewPoint.getDoubleValue(INFO_KEY_DELAY_TIME)

                // 生成
                val currentViewPoint = createViewPoint(
                        id,
                        position,
                        angleOfView,
                        duration,
                        timingFunction,
                        direction,
                        delayTime,
                        context
                )

                viewPointList.add(currentViewPoint)
            }

            // プロジェクション種別を取得してAnimationInfoを生成
            val projectionType = ProjectionType.getFromValue(animationListObject.getValue(INFO_KEY_PROJECTION)!!)
            val animationsInfo = AnimationInfo(projectionType, viewPointList)

            presetAnimationList.add(animationsInfo)
        }
    }

    private fun createViewPoint(
        index: Int,
        point: Vector3,
        angleOfView: Double,
        duration: Double,
        easing: TimingFunction,
        direction: AnimationDirection,
        delayTime: Double,
        context: Context
    ): ViewPoint {
        val sphericalPolarPoint = toSphericalPolarCoordinates(point)

        // Spherical longitude lies in (-π, π]; non-positive values are negated and positive ones
        // subtracted from 2π, giving atan2(z, x) in [0, 2π). Example: (0, 0, -1) gives -atan2(-1,
        // 0) = π/2, so lambda = 3π/2.
        val lambda = if (sphericalPolarPoint.z <= 0) abs(sphericalPolarPoint.z) else 2f * Math.PI - sphericalPolarPoint.z
        // Latitude from asin lies in [-π/2, π/2]; non-positive values gain 2π, so fi lies in (0,
        // π/2] or [3π/2, 2π]. Example: y = -1 gives 3π/2, and y = 0 gives 2π.
        val fi = if (sphericalPolarPoint.y <= 0) sphericalPolarPoint.y + 2f * Math.PI else sphericalPolarPoint.y

        // 座標生成
        val cameraPoint = Vector2(lambda, fi)

        Timber.d("create com.galvitro.convertlibrary.tween.ViewPoint lambda:" + lambda + " phi:" + fi + " angleOfView:" + angleOfView)

        // アングル生成
        val size = Point(0, 0)
        try {
            // getRealSize fills size with the full display in pixels; if the lookup or call
            // throws, size stays (0, 0).
            ContextCompat.getSystemService(context, WindowManager::class.java)!!.defaultDisplay.getRealSize(size)
        } catch (tr: Exception) {
            Timber.e(tr)
        }

        // Camera centre is half the display size, e.g. 1080 by 1920 pixels gives (540.0, 960.0).
        val cameraAngle = CameraAngle(size.x / 2.0, size.y / 2.0, angleOfView, cameraPoint)

        // アニメーションデータ生成
        val animationData = AnimationData(duration, direction, easing, delayTime)

        return ViewPoint(index, cameraAngle, animationData)
    }

    /**
     * 直行座標を極座標変換に変換します
     *
     * @param coordinates 座標(x, y, z)
     * @param rho         極半径(極座標の中心からの距離)。半径が1のとき、単位球上の点を表す。
     * @return 球面極座標 (rho, fi, lambda)
     */
    private fun toSphericalPolarCoordinates(coordinates: Vector3, rho: Double = 1.0): Vector3 {
        // (fi)
        val fi = asin(coordinates.y / rho)
        // (lambda)
        val lambda = -atan2(coordinates.z, coordinates.x)

        // Packed as (rho, latitude, longitude) in x, y, z; asin returns NaN when |y / rho| exceeds
        // 1, so y must not exceed rho in magnitude.
        return Vector3(rho, fi, lambda)
    }

    companion object {
        private var instance: ViewPointGenerator? = null
        /**
         * First call creates the shared instance and parses with its context; later calls return
         * it and ignore the context passed.
         */
        fun newInstance(context: Context): ViewPointGenerator {
            if (instance == null) {
                instance = ViewPointGenerator(context)
                return instance!!
            }
            return instance!!
        }

        private const val PLIST = "AnimationsInfo.plist"

        private const val INFO_KEY_VIEWPOINTS = "view_points"
        private const val INFO_KEY_ID = "id"
        private const val INFO_KEY_COORDINATE = "coordinate"
        private const val INFO_KEY_COORDINATE_X = "x"
        private const val INFO_KEY_COORDINATE_Y = "y"
        private const val INFO_KEY_COORDINATE_Z = "z"
        private const val INFO_KEY_AOV = "angle_of_view"
        private const val INFO_KEY_DURATION = "duration"
        private const val INFO_KEY_DIRECTION = "direction"
        private const val INFO_KEY_EASING = "easing_type"
        private const val INFO_KEY_DELAY_TIME = "delayTime"

        private const val INFO_KEY_PROJECTION = "projection"

        private const val TAG_ARRAY = "array"
        private const val TAG_DICTIONARY = "dict"
        private const val TAG_KEY = "key"
        private const val TAG_STRING = "string"
        private const val TAG_INTEGER = "integer"
        private const val TAG_REAL = "real"
    }

    /**
     * Parsing runs during construction; if the asset cannot be opened, animation parsing is
     * skipped and the preset list stays empty.
     */
    init {
        val objectXML = parseXml(context)

        if (objectXML != null) {
            parseAnimationInfoList(objectXML, context)
        }
    }
}
