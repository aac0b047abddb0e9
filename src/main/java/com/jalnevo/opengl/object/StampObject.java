/*
 * Builds and draws a textured patch of sphere for one stamp, and tests whether a screen touch
 * lands on that stamp. The constructor, updateRadius and uploadStamps all rebuild the same pair of
 * GPU buffers. sphereVertices maps the stamp's edit-view position onto the sphere and stores it
 * back on the Stamp. makeStampCoord then lays a grid of angle offsets over the stamp, projects
 * each point onto the sphere and records correctionAngle. prepare binds the texture and
 * attributes, doDraw applies the tilt rotations and draws. isTouched measures a touch against the
 * stamp rectangle scaled to background pixels, using the correctionAngle from the last rebuild.
 */
package com.jalnevo.opengl.object;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.opengl.Texture;
import com.jalnevo.opengl.VertexBufferObject;
import com.jalnevo.opengl.util.MathUtil;
import com.jalnevo.util.Vector3;
import com.calnotor.model.Stamp;
import com.calnotor.utils.MatrixUtil;
import com.calnotor.utils.stamp.ScaledStampInfo;
import com.bellatra.theta.opengl.util.stamp.StampInfo;

import java.io.IOException;

/**
 * 選択されたスタンプのオブジェクトのクラス
 *
 */
public class StampObject extends BaseObject {
	/**
	 * Bytes per vertex: 9 floats of 4 bytes each, laid out as 3 position, 4 color and 2 UV.
	 */
	private final int SPHERE_BUFFER_STRIDE = 36;
	/**
	 * Byte offset of the color after the 3 position floats (3 × 4 = 12).
	 */
	private final int COLOR_PARAM_OFFSET = 12;
	/**
	 * Byte offset of the UV after the position and color floats ((3 + 4) × 4 = 28).
	 */
	private final int TEXTURE_PARAM_OFFSET = 28;
	protected double radius = 1;
	/**
	 * Radius handed to OpenGLRenderer.calcPos when screen points are turned into directions, both
	 * when building the mesh and when hit-testing.
	 */
	private double SPHERE_RADIUS = 1;
	private int sphereDivisionsV = 10;
	private int sphereDivisionsU = 10;
	/**
	 * The two tilt angles are applied to the model-view matrix in doDraw and replaced by
	 * setTiltAngle.
	 */
	private double elevationAngle = 0;
	private double horizontalAngle = 0;
	private VertexBufferObject sphereVertices;
	private VertexBufferObject sphereIndices;
	/**
	 * Opaque white, copied into every vertex's color slot.
	 */
	private float[] color = {1, 1, 1, 1f };
	private OpenGLRenderer renderer = null;
	private Stamp stamp = null;
    
    private boolean DUMP = false;
    private String OUTPUT_FILE = "/mnt/sdcard/stamp.csv";
    /**
     * Only calcDivier reads this flag, doubling the grid density; it takes effect on the next
     * uploadStamps, not on updateRadius.
     */
    private boolean isEdited = false;
    /**
     * Written by makeStampCoord on every mesh rebuild and subtracted from the stamp's rotation in
     * both rendering and hit-testing.
     */
    private double correctionAngle;
    private double centerTheta;
    private static final double DETECT_DISTANCE = 0.1;
    /**
     * Radians per background pixel, refreshed by each isTouched call before isStampContainCoord
     * divides by it.
     */
    private double SCALE;
    private Bitmap background;
    private int mOffset;
    private ScaledStampInfo scaledStampInfo;

	/**
	 * コンストラクタ
	 * 
	 * @param renderer フレームバッファにオブジェクトを描画するクラス
	 * @param tex オブジェクトのテクスチャファイル
	 * @param thetaRx カメラの角度
	 * @param phiRx カメラの角度
	 * @param stamp 選択されたスタンプ
	 * @param background スタンプの背景ファイル
	 * @param radius オブジェクトの半径
	 * @throws IOException
	 * @throws OpenGLException
	 */
	public StampObject(OpenGLRenderer renderer, Texture tex, double thetaRx,
			double phiRx, double centerTheta, Stamp stamp, Bitmap background, double radius)
			throws IOException, OpenGLException {
		// The order matters here: stamp must be set before calcDivier and sphereVertices read it,
		// and the division counts must be set before both buffers are sized from them.
		super();
		
		this.renderer = renderer;
		elevationAngle = thetaRx;
		horizontalAngle = phiRx;
		this.radius = radius;
		this.texture = tex;
		this.stamp  = stamp;
		this.centerTheta = centerTheta;
		// U and V always share one count, so the grid is square in cells even when the bitmap is
		// not.
		this.sphereDivisionsV = this.sphereDivisionsU = calcDivier(stamp.getStampSizeRad());
		this.background = background;
		this.sphereVertices = VertexBufferObject.newArray(sphereVertices(radius, stamp.getStampSizeRad()));
		this.sphereIndices = VertexBufferObject.newUnsignedElementArray(sphereIndices());
	}

	/**
	 * オブジェクトの大きさを更新
	 * 
	 * @param rad オブジェクトの半径
	 * @throws OpenGLException
	 */
	public StampObject updateRadius(double rad) throws OpenGLException {
		// Keeps the current division counts; only the projected radius changes, unlike
		// uploadStamps.
		radius = rad;
		if(sphereIndices != null){
			sphereIndices.close();
			sphereIndices = null;
		}
		if(sphereVertices != null){
			sphereVertices.close();
			sphereVertices = null;
		}
		// Vertices are rebuilt before indices, and both are rebuilt even though the indices depend
		// only on the division counts.
		sphereVertices =  VertexBufferObject.newArray(sphereVertices(radius, stamp.getStampSizeRad()));
		sphereIndices =  VertexBufferObject.newUnsignedElementArray(sphereIndices());
		return this;
	}
	
	/**
	 * 選択されたオブジェクトを更新する
	 * 
	 * @throws OpenGLException
	 */
	public void uploadStamps() throws OpenGLException{
		// Recomputes the grid density from the current stamp size and isEdited, so a resized or
		// edited stamp gets a matching mesh.
		sphereDivisionsV = sphereDivisionsU = calcDivier(stamp.getStampSizeRad());
		if(sphereIndices != null){
			sphereIndices.close();
			sphereIndices = null;
		}
		if(sphereVertices != null){
			sphereVertices.close();
			sphereVertices = null;
		}
		sphereVertices =  VertexBufferObject.newArray(sphereVertices(radius, stamp.getStampSizeRad()));
		sphereIndices =  VertexBufferObject.newUnsignedElementArray(sphereIndices());
	}

	/**
	 * 球面状の頂点を計算する
	 * 
	 * @param radius オブジェクトの半径
	 * @param size スタンプのサイズ
	 * @return 頂点配列
	 */
	 private float[] sphereVertices(double radius, double size) {
		float x, y, z;

		// One vertex per grid corner: with 10 divisions this is 11 × 11 × 9 = 1089 floats.
		float[] vertices = new float[(sphereDivisionsV + 1) * (sphereDivisionsU + 1) * (SPHERE_BUFFER_STRIDE / 4)];
		int vertexIndex = 0;
		
		//	Touch座標を3次元極座標に変換するコード
		Vector3 scaled = OpenGLRenderer.calcPos(stamp.getPosXInEditView(), stamp.getPosYInEditView(), stamp.getWidthInEditView(), stamp.getHeightInEditView(), 90, SPHERE_RADIUS);
		float[] matrix = new float[16];
		Matrix.setIdentityM(matrix, 0);
		// Undoes the camera angles recorded when the stamp was placed, so the direction is
		// expressed in the sphere's own frame rather than the view.
		Matrix.rotateM(matrix, 0, (float)-stamp.getInitialHorizontalAngle(), 0, 1, 0);
		Matrix.rotateM(matrix, mOffset, (float)-stamp.getInitialElevationAngle(), 1, 0, 0);
		float[] unscaled = new float[4];
		// The w component is 0, so only the rotation applies, with no translation.
		Matrix.multiplyMV(unscaled, 0, matrix, 0, new float[]{(float)scaled.getX(),
																(float)scaled.getY(),
																(float)scaled.getZ() , 0}, 0);
		// This must run before makeStampCoord, which reads the position back from the stamp as the
		// rotation origin and the correction centre.
		setPosInOpenGLCoord(unscaled[0], unscaled[1], unscaled[2]);	//	このメソッドに渡した座標というのはviewMatrixを無視しているので、注意しなければならない。普通は渡した座標から視線向きを回転する必要がある。
																	//	たとえば、視線向きが右向きなのにz軸正が目の前という場合には、x軸が正を向いて見える。
		double[] r = new double[3];		//	単位球上の3次元極座標の格納先
		// Indices 1 and 2 of the result are used below as the theta and phi of the stamp centre.
		MatrixUtil.descarteToPolor(r, new double[]{unscaled[0], unscaled[1], unscaled[2]}); 
		
		double scale = sizeAngleToSize(size);
		
		//	選択したポイントから球面上の点を生成するコード
		StampAttribute[][] coord = makeStampCoord(stamp, radius, r[1], r[2], scale);

		double v;
        
        // Rows run top to bottom to match makeStampCoord, so row i gets texture v = i / V; with V
        // = 10, row 3 gets v = 0.3.
        for(int i = 0; i <= sphereDivisionsV; i++){
        	v = (double)i / sphereDivisionsV;
        	double u;
        	
	        for(int j = 0; j <= sphereDivisionsU; j++){
	        	u   = (double)j / sphereDivisionsU;
	        	x   = (float)coord[i][j].glCoord[0];
	        	y   = (float)coord[i][j].glCoord[1];
	        	z   = (float)coord[i][j].glCoord[2];

	            vertices[vertexIndex++] = x;
	            vertices[vertexIndex++] = y;
	            vertices[vertexIndex++] = z;
	            vertices[vertexIndex++] = color[0];
	            vertices[vertexIndex++] = color[1];
	            vertices[vertexIndex++] = color[2];
	            vertices[vertexIndex++] = color[3];
	            vertices[vertexIndex++] = (float)u;
	            vertices[vertexIndex++] = (float)v;
	        }
        }
        return vertices;
	 }
	 
	 private int calcDivier(double size){
		 // Example: a size of π/4 gives 10 divisions, or 20 once edited; the cast truncates, so an
		 // unedited size below π/40 gives 0.
		 return (int)((size / Math.PI) * (isEdited ? 80 : 40));
	 }
	  
	 private short[] sphereIndices() {
	        // The loop writes six indices per grid cell, two triangles each.
	        short[] indices = new short[sphereDivisionsU * sphereDivisionsV * INDEX_PARAM_SIZE];
	        short topLeft, topRight, bottomLeft, bottomRight;
	        int indexBufIdx = 0;

	        for (short y = 0; y < sphereDivisionsV; y++) {
	            // build up quad strips
	            short yIdx = (short) (y * (sphereDivisionsU + 1));

	            // For U = 10 and the first cell: topLeft 0, topRight 1, bottomLeft 11, bottomRight
	            // 12, because each row holds U + 1 vertices.
	            for (int x = 0; x < sphereDivisionsU; x++) {

	                topLeft     = (short) (yIdx + x);
	                topRight    = (short) (topLeft + 1);
	                bottomLeft  = (short) (topLeft + (sphereDivisionsU + 1));
	                bottomRight = (short) (bottomLeft + 1);

	                // Both triangles use the same winding order, so face culling in doDraw treats
	                // them alike.
	                indices[indexBufIdx++] = topLeft;
	                indices[indexBufIdx++] = topRight;
	                indices[indexBufIdx++] = bottomLeft;

	                indices[indexBufIdx++] = bottomLeft;
	                indices[indexBufIdx++] = topRight;
	                indices[indexBufIdx++] = bottomRight;
	            }
	        }

	        return indices;
	 }

	@Override
	protected void prepare() {
		// After release both buffers are null, so nothing is bound and doDraw also skips drawing.
		if(sphereVertices == null || sphereIndices == null) return;
		if(renderer != null) renderer.applyTexture("u_Tex", texture);
		sphereVertices.bind();
		// The strides and offsets must match the 9-float layout that sphereVertices writes.
		if(renderer != null) renderer.setUVBufferAttribute("a_UV", TEXTURE_PARAM_SIZE, SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);
		if(renderer != null) renderer.setVertexBufferAttibute("a_Position", VERTEX_PARAM_SIZE, SPHERE_BUFFER_STRIDE, 0);
		if(renderer != null) renderer.setColorBufferAttibute("a_Color", COLOR_PARAM_SIZE, SPHERE_BUFFER_STRIDE, COLOR_PARAM_OFFSET);
	}

	@Override
	protected void doDraw(int w, int h, float[] mv, float[] proj) {
		if(sphereVertices == null || sphereIndices == null) return;
		
		// This rotates the caller's mv array in place before the matrices are handed to the
		// renderer.
		Matrix.rotateM(mv, 0, (float)-elevationAngle, 1, 0, 0);
		Matrix.rotateM(mv, 0, (float)horizontalAngle, 0, 0, 1);
		
		if(renderer != null) updateMatrix(renderer, mv, proj);
		// 表面を削除する
		GLES20.glCullFace(GLES20.GL_FRONT);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		if(renderer != null) renderer.resize(w, h);
		sphereIndices.bind();
		sphereIndices.drawTriangles();
		sphereIndices.unbind();
		// Unbinds the vertex buffer bound in prepare, so this method relies on prepare having run
		// first.
		sphereVertices.unbind();
	}
	
	@Override
	public void setTiltAngle(double thetaRx, double phiRx) {
		this.elevationAngle = thetaRx;
		this.horizontalAngle = phiRx;
	}
	
	/**
	 * スタンプの配置に指定があるとき呼ばれる
	 * 
	 */
	public void isEdited(){
		isEdited = true;
	}
	
	public boolean getIsEdited(){
		return isEdited;
	}
	
	public Stamp getStamp(){
		return stamp;
	}
	
	public Texture getTexture(){
		return texture;
	}
	
	/**
	 * タッチされた点がスタンプの領域内にあるかを判定する。
	 * 
	 * @param x タッチされた点のx座標
	 * @param y タッチされた点のy座標
	 * @param w 画面の幅
	 * @param h 画面の高さ
	 * @param viewAngle 視野角
	 * @param phiRx カメラの水平角度
	 * @param thetaRx カメラの仰角
	 * @return タッチされた点がスタンプの領域内にあればtrue
	 */
	public boolean isTouched(int x, int y, int w, int h, double viewAngle, double phiRx, double thetaRx) {
		// Both values are recomputed on every call from background, which must not be null;
		// determineStampSize also allocates a new scaled bitmap each time.
		StampInfo stampInfo = getStampInfo();
		scaledStampInfo = determineStampSize(background, stampInfo);
		SCALE = updateResolution(background);
		
		Vector3 scaled = OpenGLRenderer.calcPos(x, y, w, h, viewAngle, SPHERE_RADIUS);
		float[] matrix = new float[16];
		Matrix.setIdentityM(matrix, 0);
		// The camera's horizontal angle and elevation turn the touch direction into sphere
		// coordinates, the same way the mesh builder uses the stamp's initial angles.
		Matrix.rotateM(matrix, 0, (float)-phiRx, 0, 1, 0);
		Matrix.rotateM(matrix, 0, (float)-thetaRx, 1, 0, 0);
		float[] unscaled = new float[4];
		// Unscaledされるのは回す軸レベルのはず
		Matrix.multiplyMV(unscaled, 0, matrix, 0, new float[]{(float)scaled.getX(),
																(float)scaled.getY(),
																(float)scaled.getZ() , 0}, 0);

		double[] targetPos = new double[]{unscaled[0], unscaled[1], unscaled[2]};
		double[] targetPolar = new double[3];
		double[] stampCurrentPolor = new double[3];
		MatrixUtil.descarteToPolor(targetPolar, targetPos);
		
		//	選択したスタンプの座標を3次元極座標に変換
		Vector3 stampPos = getStamp().getPosInOpenGLCoord();
		double[] stampCoord = new double[]{stampPos.getX(), stampPos.getY(), stampPos.getZ(), 0};
		MatrixUtil.descarteToPolor(stampCurrentPolor, stampCoord);
		
		// Only the touch's polar angles are tested; its distance from the origin is ignored.
		boolean isTouched = isStampContainCoord(scaledStampInfo, targetPolar[1], targetPolar[2]);
		
		Log.d("", "touchedPos: " + unscaled[0] + " " + unscaled[1] + " " + unscaled[2] + " radius: " + Math.sqrt(unscaled[0] * unscaled[0] + unscaled[1] * unscaled[1] + unscaled[2] * unscaled[2]) + " screenPosX" + x + " screenPosY: " + y + " screenWidth: " + w + " screenHeight: " + h);
		Log.d("", "stampPos: " + stampCoord[0] + " " + stampCoord[1] + " " + stampCoord[2]);
		
		return isTouched;
	}
	
	/**
	 * スタンプオブジェクトの情報を取得するメソッド
	 * 
	 * @return スタンプオブジェクトの情報
	 */
	private StampInfo getStampInfo(){
		Vector3 vec = getPosInOpenGLCoord();
		double x = vec.getX();
		double y = vec.getY();
		double z = vec.getZ();
		// The remainder keeps theta below 2π, though a negative input stays negative.
		double theta0To2Pi = BaseObject.getHorizontalRadAngleInPolarSystem(x, y, z) % (Math.PI * 2);
		// Flips and shifts the vertical angle: an input of 0 becomes π/2 and π/2 becomes 0.
		double phiZeroToPi = -BaseObject.getVerticallRadAngleInPolarSystem(x, y, z) + Math.PI / 2;
		// Degrees to radians minus the correction: 90° with a correction of 0.1 gives π/2 − 0.1 ≈
		// 1.4708.
		double rotateAngle = getStamp().getRotateAngle() / 360 * (Math.PI * 2) - getCorrectionAngle();	// 回転角度（ラジアン）
		double sizeAngleRad = getStamp().getStampSizeRad();
		return new StampInfo(getStampBitmap(), theta0To2Pi, phiZeroToPi, rotateAngle, sizeAngleRad);
	}
	
	/**
	 * 2点間の距離を計算するメソッド
	 * 
	 * @param src 元画像の点
	 * @param dst 画像を適用したい点
	 * @return 2点間の距離
	 */
	private double distance(float[] src, float[] dst){
		// Euclidean distance over the first three components of each array.
		return Math.sqrt((src[0] - dst[0]) * (src[0] - dst[0])
				+ (src[1] - dst[1]) * (src[1] - dst[1])
				+ (src[2] - dst[2]) * (src[2] - dst[2]));
	}
	
	/**
	 * 3次元作業座標系を設定するメソッド
	 * 
	 * @param x x座標
	 * @param y y座標
	 * @param z z座標
	 */
	private void setPosInOpenGLCoord(double x, double y, double z){
		if(stamp != null) {
			// Stores the position on the Stamp itself, so any other holder of this Stamp sees the
			// new position.
			stamp.setPosInOpenGLCoord(new Vector3(x, y, z));
			Log.d("", "setPosInOpenGLCoord: x: " + x + " y: " + y + " z: " + z);
		}
	}
	
	public void setStamp(Stamp stamp){
		this.stamp = stamp;
	}
	
	public void setTexture(Texture tex){
		this.texture = tex;
	}
	
	public Vector3 getPosInOpenGLCoord(){
		return stamp != null ? stamp.getPosInOpenGLCoord() : null;
	}
	
	public Bitmap getStampBitmap(){
		return stamp != null ? stamp.getBitmap() : null;
	}
	
	public double getCorrectionAngle(){
		return correctionAngle;
	}
	
	public double getRadius(){
		return radius;
	}

	private class StampAttribute{
		/**
		 * srcCoord holds the offset in the stamp plane in radians (x, y); glCoord holds the final
		 * Cartesian vertex.
		 */
		double[] srcCoord = new double[2];
		double[] glCoord = new double[3];
	}
	
	/**
	 * スタンプの3次元座標配列を生成するメソッド
	 * 
	 * @param stamp 選択スタンプ
	 * @param theta 3次元極座標のθ
	 * @param phi 3次元極座標のφ
	 * @return スタンプの2次元配列
	 */
	private StampAttribute[][] makeStampCoord(Stamp stamp, double sphereRadius, double theta, double phi, double sizeAngle){
		// The height follows the bitmap's aspect: a size of 0.4 on a 200 × 100 bitmap gives a
		// height of 0.2, so left = −0.2 and top = 0.1.
		double sizeAngleHeight = (double)stamp.getBitmap().getHeight() / stamp.getBitmap().getWidth() * sizeAngle;
		
		StampAttribute[][] strip = new StampAttribute[sphereDivisionsV + 1][sphereDivisionsU + 1];
		double uInterval = sizeAngle / sphereDivisionsU;
		double vInterval = sizeAngleHeight / sphereDivisionsV;
				
		double left = -sizeAngle / 2;
		double top = sizeAngleHeight / 2;
		
		for(int i = 0; i <= sphereDivisionsV; i++){
			for(int j = 0; j <= sphereDivisionsU; j++){
				if(strip[i][j] == null)  strip[i][j] = new StampAttribute();
				strip[i][j].srcCoord[0] = j * uInterval + left;
				strip[i][j].srcCoord[1] = top - i * vInterval;
			}
		}
		
		double[] center = new double[3];
		// Reads the position stored by setPosInOpenGLCoord; a stamp without one fails here.
		double[] gl = new double[]{stamp.getPosInOpenGLCoord().getX(), stamp.getPosInOpenGLCoord().getY(), stamp.getPosInOpenGLCoord().getZ()};
		MatrixUtil.descarteToPolor(center, gl);
		
		double phiCenter = center[2];
		double lambda = 0;
		
		// Normalises the field itself, so centerTheta stays normalised for later calls.
		centerTheta = MathUtil.normalize0To2Pi(centerTheta);
		double __lambda = 0;
		
		// The sign of lambda follows which half of the edit view the stamp sits in, while its size
		// is the azimuth gap to centerTheta, at most π.
		if(isPositiveSide(stamp)){
			__lambda = MathUtil.normalize0To2Pi(center[1]);
			lambda = absDiffTheta0ToPi(__lambda, centerTheta);
		}else{
			__lambda = MathUtil.normalize0To2Pi(center[1]);
			lambda = - absDiffTheta0ToPi(__lambda, centerTheta);
		}
		
		// The correction grows towards the poles: lambda 0.5 at phi π/3 gives 1 − cos = 0.5, so
		// −0.25; at phi −π/3 the sign flips to +0.25.
		if(phiCenter >= 0) correctionAngle = -lambda * (1 - Math.cos(phiCenter));
		else correctionAngle = (1 - Math.cos(phiCenter)) * lambda;
		
		Log.d("","theta original: " + center[1] + " __lambda: " + __lambda + " _lambda: " + lambda + " _phi: " + phiCenter + " _correctionAngle: " + correctionAngle);
		
		for(int i = 0; i <= sphereDivisionsV; i++){
			for(int j = 0; j <= sphereDivisionsU; j++){
				double[] r1 = new double[2];
				
				//	スタンプ平面上の座標を球面のどの座標に代入すれば良いかを計算する
				calcSpherePointFromStampCoord(r1, strip[i][j].srcCoord, sphereRadius, theta, phi, 0);
				
				// 回転操作に備えてスタンプの単位球上の座標(3次元極座標)を作成
				double[] s = new double[3];
				s[0] = sphereRadius;
				s[1] = r1[0];
				s[2] = r1[1];
				
				// 3次元極座標系から3次元デカルト座標系に変換
				double[] target = new double[3];
				MatrixUtil.polorToDescartes3(target, s);
				
				// 選択したポイントの座標（デカルト座標）を作成
				double[] origin = new double[]{stamp.getPosInOpenGLCoord().getX(), stamp.getPosInOpenGLCoord().getY(), stamp.getPosInOpenGLCoord().getZ()};
				
				double v[] = new double[3];
				
				// スタンプのデフォルトの回転角度にアフターキャリブレーション用の補正角度を引く
				MatrixUtil.rotate3(v, target, stamp.getRotateAngleRad() - correctionAngle, origin);
				
				strip[i][j].glCoord = v;
			}
		}

		return strip;
	}
	
	private double absDiffTheta0ToPi(double theta1, double theta2){
		theta1 = MathUtil.normalize0To2Pi(theta1);
		theta2 = MathUtil.normalize0To2Pi(theta2);
		// Returns the shorter gap between two azimuths, in [0, π]: 350° and 10° differ by 340°,
		// both fold to 10°, and the result is 20°, i.e. 2π − diff.
		if(theta1 >= theta2){
			//	2 pi条件下（180度も90度にも表現できる）
			double diff = theta1 - theta2;
			
			if(diff > Math.PI){
				//	pi条件に移行
				
				if(!(theta1 < Math.PI)) theta1 = 2 * Math.PI - theta1;
				if(!(theta2 < Math.PI)) theta2 = 2 * Math.PI - theta2;
				
				diff = theta1 + theta2;
			}
			
			return diff;
		}else{
			//	2 pi条件下（180度も90度にも表現できる）
			double diff = theta2 - theta1;
			
			if(diff > Math.PI){
				//	pi条件に移行
				
				if(!(theta1 < Math.PI)) theta1 = 2 * Math.PI - theta1;
				if(!(theta2 < Math.PI)) theta2 = 2 * Math.PI - theta2;
				
				diff = theta1 + theta2;
			}
			
			return diff;
		}
	}
	
	private boolean isPositiveSide(Stamp stamp){
		int width = stamp.getWidthInEditView();
		// True when the stamp sits at or right of the horizontal centre: with a width of 1080, x ≥
		// 540.
		if(stamp.getPosXInEditView() >= (width / 2.0)) return true;
		else															return false;
	}
    
	private void calcSpherePointFromStampCoord(double[] r, double[] src, double sphereRadius, double theta, double phi, double correctionAngle){
    	//	回転、平行移動などの補正
    	double radius = Math.abs(Math.sqrt(src[0] * src[0] + src[1] * src[1]));
    	
    	double[] reference = new double[3];
    	double[] r3 = new double[3];
    	double[] ref = new double[3];
    	
    	//	円の方程式を作成（今回は球面のため半径が何でもよい。）
    	reference[0] = sphereRadius;
    	reference[1] = theta;
    	// Moves that distance from the centre along phi; phi is handled like a latitude, so
    	// anything past π/2 folds over the pole.
    	reference[2] = phi + radius;
    	
    	if(reference[2] > Math.PI / 2.0){
    		// theta0To2Pi化
    		reference[1] = reference[1] + Math.PI;
    		reference[2] = Math.PI - reference[2];
    	}
    	MatrixUtil.polorToDescartes3(r3, reference);
        
        ref[0] = sphereRadius;
        ref[1] = theta;
        ref[2] = phi;
    	reference = new double[3];
    	MatrixUtil.polorToDescartes3(reference, ref);

    	double[] rotated;
    	
    	// atan2(x, y) measures from the stamp's up axis towards +x: (0, 0.1) gives 0, so no spin,
    	// and (0.1, 0) gives π/2.
    	double diff =  Math.atan2(src[0], src[1]) - correctionAngle;
    	rotated = new double[3];
    	double[] rPolor = new double[3];
    	// Rotating the offset point around the centre direction by that angle places the grid
    	// point in its direction from the centre.
    	MatrixUtil.rotate3(rotated, r3, diff, reference);
    	MatrixUtil.descarteToPolor(rPolor, rotated);

        r[0] = rPolor[1];
        r[1] = rPolor[2];
	}
	
	private double sizeAngleToSize(double rad){
		double ratio = 1;
		// With ratio 1 the angle passes through unchanged.
		return rad / ratio;
	}
	
	/**
	 * カメラの座標系から単位球の座標系に対応するスタンプのサイズを修正するメソッド
	 * 
	 * @param background スタンプの背景ファイル
	 * @param info スタンプオブジェクトの情報
	 * @return スケーリングされたスタンプオブジェクトの情報
	 */
	private ScaledStampInfo determineStampSize(Bitmap background, StampInfo info){
		// 1ラジアンあたりのピクセル数
		double rate = background.getWidth() / (2 * Math.PI);
		
		double ratio = (double)info.getBitmap().getHeight() / info.getBitmap().getWidth();
		// Continuing 4096: a size of 0.4 gives 260 px, and an aspect of 0.5 gives a height of 130
		// px.
		int scaledWidth = (int)(info.getStampSize() * rate);
		int scaledHeight = (int)(ratio * info.getStampSize() * rate);
		Bitmap bitmap = Bitmap.createScaledBitmap(info.getBitmap(), scaledWidth, scaledHeight, false);
		
		return new ScaledStampInfo(info, bitmap, scaledWidth, scaledHeight);
	}
	
	private double updateResolution(Bitmap background){
		double rate = background.getWidth() / (2 * Math.PI);
		// The inverse of the rate above: 4096 px gives about 0.001534 rad per pixel.
		return 1 / rate;
	}
	
	private boolean isStampContainCoord(StampInfo info, double __theta, double __phi){
		boolean isContain = false;
		int[] rectCoords = new int[2];
		
		double stampTheta = info.getStampPosTheta();
		double stampPhi = info.getStampPosPhi();
		double stampAngle = info.getStampAngle();
		
		double distance;
		double startY;
		
		// An exact theta match measures straight along the meridian and uses the stamp angle
		// directly.
		if(__theta == stampTheta){
			distance = Math.abs(__phi - stampPhi);
			startY = stampAngle + 0;
		}else{
			//	スタンプの回転を考慮すると、そのままではタッチした領域が正しく反映されない。
			//	なので、高緯度ほど補正を大きくして補正をかける
			distance = calcDestinationOnSpherePoints(stampTheta, stampPhi, __theta, __phi);
			
			// The distance from a point the same distance north of the stamp to the touch; with
			// the two equal sides this fixes the angle at the stamp centre by the spherical law of
			// cosines.
			double inner = calcDestinationOnSpherePoints(stampTheta, stampPhi + distance, __theta, __phi);
			
			double outer = distance;
			double theta1 = calcAngleOnSphereTriangle(inner, distance, outer);
			
			if(isPositiveSide(stampTheta, stampPhi, __theta, __phi))	{
				startY = theta1 - stampAngle;
			}else{
				startY = -theta1 - stampAngle;
			}
		}
		
		// Projects the polar offset into stamp pixels: a distance of 0.1 with startY 0 gives x 0
		// and y ≈ 0.1 / 0.001534 ≈ 65, inside only if the height exceeds about 130.
		rectCoords[0] = ((int)(distance * Math.sin(startY) / SCALE));
		rectCoords[1] = ((int)(distance * Math.cos(startY) / SCALE));
		
		// Strict bounds, so a touch exactly on an edge counts as outside.
		if((- info.getWidth() / 2 < rectCoords[0]) && (rectCoords[0] < info.getWidth() / 2)
				&&
				(- info.getHeight() / 2 < rectCoords[1]) && (rectCoords[1] < info.getHeight() / 2)){
			isContain = true;
			Log.d("","angle, " + startY + ", x, " + rectCoords[0] + ", y, " + rectCoords[1]);
		}
		
		return isContain;
	}

	private boolean isPositiveSide(double stampX, double stampY, double touchedX, double touchedY){
		boolean ret;
		
		// 正規化後の角度に対する反対側
		stampX = MathUtil.normalize0To2Pi(stampX);
		double opposite = stampX + Math.PI;
		touchedX = MathUtil.normalize0To2Pi(touchedX);
		// True when the touch lies within the half-turn of increasing azimuth from the stamp: a
		// stamp at 300° wraps, its opposite is 120°, so 350° and 60° are true and 200° is false.
		if(opposite > (2 * Math.PI)){
			//	pi条件→2 pi条件
			
			double lambda = MathUtil.normalize0To2Pi(opposite);
			if(((stampX < touchedX) && (touchedX < (2 * Math.PI))) || ((0 < touchedX) && (touchedX < lambda))) ret = true;
			else															ret = false;
		}else{
			//	2pi条件
			if((stampX < touchedX) && (touchedX < opposite)) ret = true;
			else															ret = false;
		}
		
		return ret;
	}
	
	private double calcAngleOnSphereTriangle(double a, double b, double c){
		// Spherical law of cosines for the angle opposite side a, clamped to [−1, 1] so rounding
		// cannot push acos out of range.
		double costheta = (Math.cos(a) - Math.cos(c) * Math.cos(b)) / (Math.sin(b) * Math.sin(c));
		if(costheta > 1) costheta = 1;
		if(costheta < -1) costheta = -1;
		return Math.acos(costheta);
	}
	
	private double calcDestinationOnSpherePoints(double stampTheta, double stampPhi, double touchedTheta, double touchedPhi){
		// The dot product of two unit vectors with phi as a latitude; acos gives the central
		// angle, e.g. the same point gives 0 and a 90° azimuth gap on the equator gives π/2.
		double costheta = (Math.cos(stampPhi) * Math.cos(stampTheta)) * (Math.cos(touchedPhi) * Math.cos(touchedTheta))
				+ Math.sin(stampPhi) * Math.sin(touchedPhi)
				+ (Math.cos(stampPhi) * Math.sin(stampTheta)) * (Math.cos(touchedPhi) * Math.sin(touchedTheta));
		
		if(costheta > 1) costheta = 1;
		if(costheta < -1) costheta = -1;
		return Math.acos(costheta);
	}
	
	@Override
    public void release() {
    	// Besides freeing both buffers, this releases the texture and drops the renderer; prepare
    	// and doDraw do nothing afterwards because the buffers are null.
    	super.release();
    	if(sphereIndices != null){
    		sphereIndices.close();
    		sphereIndices = null;
    	}
    	if(sphereVertices != null){
    		sphereVertices.close();
    		sphereVertices = null;
    	}
    	if(texture != null){
    		texture.release();
    		texture = null;
    	}
    	renderer = null;

    }

	public void update() throws OpenGLException {
	}

	public double getDistance(int x, int y, int w, int h, double viewAngle) {
		return 0;
	}
}
