/*
 * Builds a flat square in vertex and index buffers and draws it as a colored object, placed and
 * sized by a model-view matrix computed from the viewer's sight. setViewTarget stores where the
 * square should sit, and updateMatrix writes the projection and model-view matrices into the
 * shader; draw sets no matrices, so updateMatrix runs before it. For the equirectangular
 * projection the square is shifted within a flat, face-on view. For other projections it is moved
 * 0.9 along the stored yaw and pitch, turned by the sight's angles, and the result reports whether
 * it faces the camera. Both paths scale it so its screen width equals mScale times the smaller of
 * the view height and the maximum texture size.
 */
package com.bellatra.theta.movie;

import com.jalnevo.movie.PrimeShader;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.opengl.Matrix;

import com.jalnevo.util.Logger;
import com.jalnevo.util.Vector3;
import com.calnotor.model.Projection;
import com.jalnevo.opengl.GLESutil;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.VertexBufferObject;
import com.bellatra.theta.opengl.model.SightPosition;

import java.nio.IntBuffer;

public class Billboard {
   private static final Logger LOG
      = new Logger(Billboard.class.getSimpleName());
   /**
    * Near and far clip planes passed to SightPosition.fillPerspective when either update path
    * builds the projection matrix.
    */
   protected static final float NEAR_CLIP_DEFAULT = 0.0001f;
   protected static final float FAR_CLIP_DEFAULT = 100f;


   /**
    * Subdivision counts of the square along its two axes; at 1 each, newVertices emits a 2 by 2
    * grid of four vertices. newIndex sizes its array by INDEX_PARAM_SIZE alone, which fits only
    * the two triangles of one cell.
    */
   private static final int __DU = 1;
   private static final int __DV = 1;

   /**
    * Six indices: two triangles of three vertices each.
    */
   protected static final int INDEX_PARAM_SIZE = 6;

   /**
    * Number of squares generated; newIndex offsets each one by four vertices.
    */
   private static final short NUM_TILE = 1;

   private static final int VERTEX_PARAM_SIZE = 3;
   private static final int TEXTURE_PARAM_SIZE = 2;
   /**
    * Each vertex holds x, y, z followed by u, v.
    */
   private static final int VERTEX_SIZE =
      VERTEX_PARAM_SIZE + TEXTURE_PARAM_SIZE; // floats

   /**
    * Byte stride between consecutive vertices, 5 floats times 4 bytes = 20; the UV pair starts 12
    * bytes into each vertex.
    */
   private static final int SPHERE_BUFFER_STRIDE =
      (VERTEX_PARAM_SIZE + TEXTURE_PARAM_SIZE)
         * Float.BYTES; // Bytes
   private static final int TEXTURE_PARAM_OFFSET =
      VERTEX_PARAM_SIZE * Float.BYTES; //Bytes

   private final VertexBufferObject vertexBuffer;
   private final VertexBufferObject indexBuffer;
   /**
    * Attribute locations from the caller's shader program; draw points them at the position and UV
    * parts of each vertex.
    */
   private final int vertHandle;
   private final int uvHandle;

   /**
    * Uploads the square's geometry once; both buffers are kept for the object's lifetime and
    * reused by every draw.
    */
   public Billboard(
      final int vertHandle,
      final int uvHandle) throws OpenGLException {
      this.vertexBuffer = VertexBufferObject.newArray(
         newVertices());
      this.indexBuffer = VertexBufferObject.newUnsignedElementArray(
         newIndex());
      this.vertHandle = vertHandle;
      this.uvHandle = uvHandle;
   }

   /**
    * Direction the square faces in its own space; the perspective path transforms it to decide
    * whether the square faces the viewer.
    */
   private final Vector3 mNormal =
      new Vector3(0, 0, -1);

   /**
    * Target yaw and pitch are read by the perspective path; mX shifts the square horizontally in
    * the flat path.
    */
   private float mYaw = 0f;
   private float mPitch = 0f;
   private float mX = 0f;
   private float mY = 0f;
   /**
    * Fraction of the view's base length (the smaller of height and maximum texture size) that the
    * square's width should span on screen.
    */
   private float mScale = 0.1f;

   protected int mColor =
      Color.argb(229, 191, 67, 168); // alpha, red, green, blue


   /**
    * Returns the field itself, so changes made through it alter the facing test.
    */
   public Vector3 getNormal() {
      return mNormal;
   }


   public int getColor() {
      return mColor;
   }

   public void setColor(int color) {
      mColor = color;
   }

   /**
    * Tags the object type and color in the shader, then draws the six indices as two triangles.
    * Front faces are culled, and the cull state stays enabled after return. The attribute pointers
    * are set after vertexBuffer.bind because glVertexAttribPointer records offsets into whichever
    * array buffer is bound at that moment.
    */
   public void draw(
      final PrimeShader shader) {

      shader.setUniform("u_ObjectType", 2);
      shader.setUniformColor(mColor);

      // Cull front faces.
      GLES20.glCullFace(GLES20.GL_FRONT);
      GLES20.glEnable(GLES20.GL_CULL_FACE);

      vertexBuffer.bind();

      GLES20.glVertexAttribPointer(
         uvHandle,
         TEXTURE_PARAM_SIZE,
         GLES20.GL_FLOAT, false,
         SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);

      GLES20.glVertexAttribPointer(
         vertHandle,
         VERTEX_PARAM_SIZE,
         GLES20.GL_FLOAT, false, SPHERE_BUFFER_STRIDE, 0);

      // The element buffer is bound only around drawTriangles, which reads the indices from it.
      indexBuffer.bind();
      indexBuffer.drawTriangles();
      indexBuffer.unbind();

      vertexBuffer.unbind();

   }

   /**
    * Emits vertices column by column: i walks x from -0.5 to 0.5, j walks y from -0.5 to 0.5, all
    * at z = 0. With one division each the order is (-0.5,-0.5) uv (0,1), (-0.5,0.5) uv (0,0),
    * (0.5,-0.5) uv (1,1), (0.5,0.5) uv (1,0), so v runs opposite to y.
    */
   private float[] newVertices() {

      final double du = 1d / __DU * 1.0f;
      final double dv = 1d / __DV;
      final float[] v = new float[VERTEX_SIZE
         * (__DU + 1) * (__DV + 1) * NUM_TILE];
      int id = 0;
      double theta;
      double phi = 0;
      for (int t = 0; t < NUM_TILE; t++) {
         for (int i = 0; i <= __DU; i++) {
            phi = du * i;
            final double uvU = i;
            for (int j = 0; j <= __DV; j++) {
               theta = dv * j;
               final double uvV = 1.0 - theta * 1.0F;
               v[id++] = (float) (- 0.5f + phi) * 1.0f;
               v[id++] = (float) theta - 0.5f;
               v[id++] = -0.0f;
               v[id++] = (float) uvU;
               v[id++] = (float) uvV;
            }
         }
      }
      return v;
   }

   /**
    * Splits the single cell into two triangles using the vertex order from newVertices: a is the
    * cell's lower-left, b the vertex above it, c the vertex one column to the right. With all loop
    * variables 0 this gives a=0, b=1, c=2, so the indices are 0,1,2 and 2,1,3, sharing the edge b
    * to c.
    */
   private short[] newIndex() {

      final short[] index = new short[INDEX_PARAM_SIZE];

      for (short t = 0; t < NUM_TILE; t++) {
         final short tt = (short) (t * 4);
         for (short i = 0; i < __DU; i++) {
            final short ii = (short) (i * 2);
            for (short j = 0; j < __DV; j++) {
               final short a = (short) (ii + j + tt);
               final short b = (short) (ii + (j + 1) + tt);
               final short c = (short) (a + __DV + 1);

               // left triangle
               index[j * 6] = a;
               index[j * 6 + 1] = b;
               index[j * 6 + 2] = c;
               // right triangle
               index[j * 6 + 3] = c;
               index[j * 6 + 4] = b;
               index[j * 6 + 5] = (short) (c + 1);
            }
         }
      }

      return index;
   }

   /**
    * Turns the forward vector (0,0,1) about X by -pitch, then about Y by -yaw, giving the
    * direction in which the perspective path places the square.
    */
   private Vector3 getViewTargetPoint(
      final float yaw,
      final float pitch) {
      return new Vector3(0, 0, 1)
         .rotateX(- pitch)
         .rotateY(- yaw);
   }

   /**
    * Only stores the values; they take effect at the next updateMatrix call.
    */
   public void setViewTarget(
      final float yaw,
      final float pitch,
      final float x,
      final float y) {
      mYaw = yaw;
      mPitch = pitch;
      mX = x;
      mY = y;
   }

   /**
    * Equirectangular views take the flat path and all other projection types the perspective path.
    * The result is true when the square faces the viewer, and the flat path always returns true.
    */
   public boolean updateMatrix(
      final PrimeShader shader,
      final SightPosition sightPosition,
      final int width,
      final int height,
      final int maxTextureSize,
      final Projection.ProjectionType projection) {

      if (projection == Projection.ProjectionType.EQUIRECTANGULAR) {
         return updateMatrixForFlat(
            shader,
            sightPosition,
            width,
            height,
            maxTextureSize);
      } else {
         return updateMatrixForPersepective(
            shader,
            sightPosition,
            width,
            height,
            maxTextureSize,
            projection);
      }
   }

   /**
    * Places a camera one unit in front of the square's shifted position, looking down -Z with Y
    * up, so the square is seen face on. Needs a current GL context because it reads the viewport.
    */
   public boolean updateMatrixForFlat(
      final PrimeShader shader,
      final SightPosition sightPosition,
      final int width,
      final int height,
      final int maxTextureSize) {

      final float[] projectionMatrix =
         new float[16]; //float matrix
      final float[] perspective =
         new float[16]; //float matrix

      sightPosition.fillPerspective(
         projectionMatrix,
         width,
         height,
         maxTextureSize,
         NEAR_CLIP_DEFAULT,
         FAR_CLIP_DEFAULT);
      sightPosition.fillSight(
         perspective,
         Projection.ProjectionType.EQUIRECTANGULAR);
      final float[] modelViewMatrix = perspective.clone();

      final float x = sightPosition.getPosX();
      final float y = sightPosition.getPosY();

      // Wrap the horizontal target into [-1, 1].
      float targetX = - x + mX;
      // Example: a sight x of 0.8 with mX of -0.5 gives -1.3, which becomes 0.7. Exactly -1
      // becomes 1 and exactly 1 becomes -1; only one shift of 2 is applied, so values beyond ±3
      // stay out of range.
      if (targetX <= - 1f) {
         targetX += 2f;
      } else if (targetX >= 1f) {
         targetX -= 2f;
      }
      final float targetY = - y;

      Matrix.setIdentityM(modelViewMatrix, 0);

      GLESutil.gluLookAt(
         modelViewMatrix,
         targetX, targetY, 1,
         targetX, targetY, 0,
         0, 1, 0);

      /**
       * get billboard rect
       */
      final IntBuffer viewport = IntBuffer.allocate(16);
      // GL_VIEWPORT fills the first four ints (x, y, width, height) of this heap buffer, whose
      // backing array gluProject reads directly.
      GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport);
      final float[] win_pos1 = new float[3]; //float array
      final float[] win_pos2 = new float[3]; //float array
      // Projects the midpoints of the square's left and right edges to window coordinates; only
      // their x difference is used, giving the square's current width in pixels.
      GLU.gluProject(
         (float)(0 - 0.5),
         (float)(0.0),
         (float)(0.0),
         modelViewMatrix, 0,
         projectionMatrix, 0,
         viewport.array(), 0,
         win_pos1, 0);
      GLU.gluProject(
         (float)(0 + 0.5),
         (float)(0.0),
         (float)(0.0),
         modelViewMatrix, 0,
         projectionMatrix, 0,
         viewport.array(), 0,
         win_pos2, 0);
      final float win_len = Math.abs(win_pos1[0] - win_pos2[0]);
      // Example: height 1080, maxTextureSize 4096 and mScale 0.1 give a target width of 108
      // pixels; if the square now spans 540, presizeScale is 0.2. If both edges land on the same
      // x, win_len is 0 and the float division yields infinity.
      final float win_base = height < maxTextureSize ? height : maxTextureSize;
      final float presizeScale = win_base * mScale / win_len;

      // Scales in object space, so x and y grow or shrink about the square's center while z keeps
      // factor 1.
      Matrix.scaleM(
         modelViewMatrix,
         0,
         presizeScale,
         presizeScale,
         1);

      shader.setUniformMatrix(projectionMatrix, modelViewMatrix);

      return true;
   }

   /**
    * Moves the square 0.9 along the stored target direction, turns it by the sight's yaw and
    * pitch, and sizes it on screen as the flat path does. A separate copy, turned by the target's
    * own yaw and pitch, is used only to test whether the square's normal points toward +Z after
    * projection, and that test sets the return value.
    */
   public boolean updateMatrixForPersepective(
      final PrimeShader shader,
      final SightPosition sightPosition,
      final int width,
      final int height,
      final int maxTextureSize,
      Projection.ProjectionType projection) {

      final float[] projectionMatrix =
         new float[16]; //float matrix
      final float[] perspective =
         new float[16]; //float matrix

      sightPosition.fillPerspective(
         projectionMatrix,
         width,
         height,
         maxTextureSize,
         NEAR_CLIP_DEFAULT,
         FAR_CLIP_DEFAULT);
      sightPosition.fillSight(perspective, projection);

      // Shortens the rotated unit direction to length 0.9 before it is used as the translation.
      Vector3 tPoint = getViewTargetPoint(
         mYaw,
         mPitch)
         .multi(0.9d);

      final float[] modelViewMatrix = perspective.clone();

      Matrix.translateM(
         modelViewMatrix,
         0,
         (float) tPoint.getX(),
         (float) tPoint.getY(),
         (float) tPoint.getZ());

      // Copy taken after the translation, so the facing test sees the square at its placed
      // position; the later rotations of modelViewMatrix do not touch it.
      final float[] rotationMatrix = modelViewMatrix.clone();

      Matrix.rotateM(
         rotationMatrix,
         0,
         - mYaw + 180f,
         0.0f,
         1.0f,
         0.0f);

      Matrix.rotateM(
         rotationMatrix,
         0,
         mPitch,
         1.0f,
         0.0f,
         0.0f);

      /**
       * is target front?
       */
      final float[] mView = new float[4];
      final float[] mvp = new float[16];
      // Transforms the normal by projection times rotation, normalizes it and takes its scalar
      // product with +Z; z >= 0 makes the method return true.
      Matrix.multiplyMM(mvp, 0, projectionMatrix, 0, rotationMatrix, 0);
      final float[] sphereNormal4 = mNormal.toFloat4();
      Matrix.multiplyMV(mView, 0, mvp, 0, sphereNormal4, 0);
      final Vector3 sphereNormal = new Vector3(mView).normalize();
      final double z = sphereNormal.multi(new Vector3(0, 0, 1));

      // Orients the drawn square by the sight's yaw offset by 180 degrees; Matrix.rotateM takes
      // angles in degrees.
      Matrix.rotateM(
         modelViewMatrix,
         0,
         - sightPosition.getYaw() + 180f,
         0.0f,
         1.0f,
         0.0f);

      // Little planet views subtract 90 degrees from the sight pitch; other projections use it
      // unchanged.
      if (projection == Projection.ProjectionType.LITTLE_PLANET) {
         Matrix.rotateM(
            modelViewMatrix,
            0,
            sightPosition.getPitch() - 90f,
            1.0f,
            0.0f,
            0.0f);
      } else {
         Matrix.rotateM(
            modelViewMatrix,
            0,
            sightPosition.getPitch(),
            1.0f,
            0.0f,
            0.0f);
      }

      /**
       * get billboard rect
       */
      final IntBuffer viewport = IntBuffer.allocate(16);
      GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport);
      final float[] win_pos1 = new float[3]; //float array
      final float[] win_pos2 = new float[3]; //float array
      GLU.gluProject(
         (float)(0 - 0.5),
         (float)(0.0),
         (float)(0.0),
         modelViewMatrix, 0,
         projectionMatrix, 0,
         viewport.array(), 0,
         win_pos1, 0);
      GLU.gluProject(
         (float)(0 + 0.5),
         (float)(0.0),
         (float)(0.0),
         modelViewMatrix, 0,
         projectionMatrix, 0,
         viewport.array(), 0,
         win_pos2, 0);
      final float win_len = Math.abs(win_pos1[0] - win_pos2[0]);
      final float win_base = height < maxTextureSize ? height : maxTextureSize;
      // Same sizing as the flat path, measured with the fully oriented model view.
      final float presizeScale = win_base * mScale / win_len;

      Matrix.scaleM(
         modelViewMatrix,
         0,
         presizeScale,
         presizeScale,
         1);

      shader.setUniformMatrix(projectionMatrix, modelViewMatrix);

      if (z >= 0d) {
         return true;
      } else {
         return false;
      }
   }
}
