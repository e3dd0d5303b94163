/*
 * Draws a texture from a SurfaceInput as a full-screen or bounded quad with OpenGL ES 2.0, and
 * also holds small helpers for shader compilation, GL error checks, equality, hashing and a
 * toString builder. The caller sets programHandle and the attribute and uniform handles first.
 * drawFrame clears the screen, binds the program, points both attributes at the shared vertex
 * buffer and loads an identity MVP matrix. drawTexture then writes four vertices into that same
 * buffer and draws them without resetting the attribute pointers.
 */
package app.core;

import android.annotation.TargetApi;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@TargetApi(17)
public final class HashUtils {
    public int programHandle;
    public int positionHandle;
    public int textureHandle;
    /**
     * Four vertices of five floats each (x, y, z, then s, t), ordered bottom-left, bottom-right,
     * top-left, top-right, covering clip space from -1 to 1.
     */
    private final float[] normalCoords = new float[]{-1f, -1f, 0f, 0f, 0f, 1f, -1f, 0f, 1f, 0f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f, 1f, 1f};
    /**
     * Same texture coordinates as normalCoords with every x and y negated, which turns the image
     * by 180 degrees.
     */
    private final float[] flippedCoords = new float[]{1f, 1f, 0f, 0f, 0f, -1f, 1f, 0f, 1f, 0f, 1f, -1f, 0f, 0f, 1f, -1f, -1f, 0f, 1f, 1f};
    /**
     * Holds only texture coordinates, with every position at zero; drawTexture copies it into
     * tempCoords and then fills in x and y.
     */
    private final float[] baseCoords = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 1f};
    private float[] mvpMatrix;
    private float[] texMatrix = new float[16];
    public int mvpMatrixHandle;
    public int texMatrixHandle;
    public int texWidth = -12345;
    public int texHeight = -12345;
    public int sourceWidth = -12345;
    private float[] tempCoords = new float[baseCoords.length];
    private FloatBuffer vertexBuffer;

    public HashUtils() {
        this.mvpMatrix = new float[16];
        // 20 floats of 4 bytes each is 80 bytes, exactly one quad; native byte order is needed for
        // GL to read the direct buffer.
        this.vertexBuffer = ByteBuffer.allocateDirect(20 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        Matrix.setIdentityM(this.texMatrix, 0);
    }

    public final void drawFrame() {
        checkGlError("onDrawFrame start");
        GLES20.glClearColor(0f, 0f, 0f, 1);
        GLES20.glClear(16640);
        GLES20.glUseProgram(this.programHandle);
        checkGlError("glUseProgram");
        this.vertexBuffer.position(0);
        // Stride 20 bytes = 5 floats × 4 bytes per vertex, and the position attribute reads the
        // first 3 floats of each vertex.
        GLES20.glVertexAttribPointer(this.positionHandle, 3, 5126, false, 20, this.vertexBuffer);
        checkGlError("glVertexAttribPointer maPosition");
        GLES20.glEnableVertexAttribArray(this.positionHandle);
        checkGlError("glEnableVertexAttribArray maPositionHandle");
        // An offset of 3 floats skips x, y and z, so the texture attribute reads s and t from each
        // vertex.
        this.vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(this.textureHandle, 2, 5126, false, 20, this.vertexBuffer);
        checkGlError("glVertexAttribPointer maTextureHandle");
        GLES20.glEnableVertexAttribArray(this.textureHandle);
        checkGlError("glEnableVertexAttribArray maTextureHandle");
        // An identity MVP leaves the vertex coordinates as they are, so they are used directly in
        // clip space.
        Matrix.setIdentityM(this.mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(this.mvpMatrixHandle, 1, false, this.mvpMatrix, 0);
        GLES20.glBlendEquation(32774);
    }

    /**
     * Returns without drawing when surfaceInput is null, or when bounds are given but the texture
     * width or height is zero.
     */
    public final void drawTexture(final SurfaceInput surfaceInput, final int renderWidth, final int renderHeight, final boolean flipY, final Bounds bounds) {
        if (surfaceInput == null || (bounds != null && (surfaceInput.textureWidth == 0 || surfaceInput.textureHeight == 0))) {
            return;
        }
        // When closed is set, waits on frameLock for frameAvailable: at most 100 timed waits of 2
        // seconds that end with no frame, while a wake-up that finds the flag set ends the loop
        // without counting. Running out of tries throws, and an interrupt is rethrown as a
        // RuntimeException. The flag is cleared under the lock, and updateTexImage latches the
        // frame after the lock is released.
        if (surfaceInput.closed) {
            synchronized (surfaceInput.frameLock) {
                int tries = 0;
                do {
                    if (surfaceInput.frameAvailable || tries >= 100) {
                        break;
                    }
                    try {
                        surfaceInput.frameLock.wait(2000L);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    if (surfaceInput.frameAvailable) {
                        continue;
                    }
                    tries++;
                } while (true);
                if (!surfaceInput.frameAvailable) {
                    throw new RuntimeException("Surface frame wait timed out");
                }
                surfaceInput.frameAvailable = false;
            }
            surfaceInput.surfaceTexture.updateTexImage();
            surfaceInput.closed = false;
        }
        float[] coords;
        if (bounds != null) {
            // Maps pixel positions into clip space with v / size * 2 - 1, so 0 lands on -1 and
            // renderWidth lands on 1.
            float left = -1f + bounds.left / renderWidth * 2f;
            float right = bounds.right / renderWidth * 2f + -1f;
            float bottom;
            float top;
            float lftBct;
            float lftTop;
            float rhtTop;

            // When stopped is set, bounds.top becomes the upper y. Otherwise top and bottom are
            // swapped, which mirrors the quad vertically.
            if (surfaceInput.stopped) {
                top = 1f - bounds.top / renderHeight * 2f;
                bottom = 1f - bounds.bottom / renderHeight * 2f;
            } else {
                top = 1f - bounds.bottom / renderHeight * 2f;
                bottom = 1f - bounds.top / renderHeight * 2f;
            }

            // Copying baseCoords afresh resets z and the texture coordinates on every call; only
            // the x and y slots are written below.
            System.arraycopy(baseCoords, 0, tempCoords, 0, tempCoords.length);

            // When ready is set, the first and third vertices take right and the others take left,
            // which mirrors the quad horizontally.
            if (surfaceInput.ready) {
                lftBct = right;
                lftTop = rhtTop = left;
            } else {
                lftBct = left;
                lftTop = rhtTop = right;
            }
            // Each vertex is 5 floats, so indices 0, 5, 10 and 15 hold the x values and 1, 6, 11
            // and 16 hold the y values.
            tempCoords[0] = lftBct;
            tempCoords[1] = top;
            tempCoords[5] = lftTop;
            tempCoords[6] = top;
            tempCoords[10] = lftBct;
            tempCoords[11] = bottom;
            tempCoords[15] = rhtTop;
            tempCoords[16] = bottom;

            coords = tempCoords;
        } else {
            // Without bounds, flippedCoords is chosen only when ready and stopped are both set;
            // any other combination draws the normal full-screen quad.
            coords = !surfaceInput.ready || !surfaceInput.stopped ? normalCoords : flippedCoords;
        }
        this.vertexBuffer.position(0);
        this.vertexBuffer.put(coords);
        // Copies the surface texture's transform into texMatrix, replacing the identity set in the
        // constructor, and uploads it to texMatrixHandle.
        surfaceInput.surfaceTexture.getTransformMatrix(this.texMatrix);
        GLES20.glUniformMatrix4fv(this.texMatrixHandle, 1, false, this.texMatrix, 0);

        // flipY changes no coordinates: it only decides whether capability 3042 is enabled
        // together with the blend function or is disabled.
        if (flipY) {
            GLES20.glEnable(3042);
            GLES20.glBlendFunc(1, 771);
        } else {
            GLES20.glDisable(3042);
        }
        GLES20.glActiveTexture(33984);
        GLES20.glBindTexture(36197, surfaceInput.textureId);
        GLES20.glDrawArrays(5, 0, 4);
        checkGlError("glDrawArrays");
        // Blocks until every queued GL command has finished before returning.
        GLES20.glFinish();
    }

    /**
     * Returns the new shader handle, or 0 when the compile status reports failure, in which case
     * the failed shader has already been deleted; callers must check for 0.
     */
    public static int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        checkGlError("glCreateShader type=" + shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, 35713, compiled, 0);
        if (compiled[0] == 0) {
            GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * Null-safe equality: two nulls are equal through the reference check, and a null first
     * argument against anything else gives false.
     */
    public static boolean objectsEqual(Object o1, Object o2) {
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }

    /**
     * Order-sensitive, and a null element contributes 0 to the hash.
     */
    public static int hashCode(Object... objArr) {
        return Arrays.hashCode(objArr);
    }

    /**
     * Reads one error flag from glGetError and throws with the operation name and error code when
     * it is nonzero.
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != 0) {
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    /**
     * Collects key=value strings and renders them as SimpleName{k1=v1, k2=v2}; for example,
     * add("w", 3).add("h", null) on an owner of class Foo yields Foo{w=3, h=null}.
     */
    public static final class ToStringHelper {
        private final List<String> entries;
        private final Object owner;

        private ToStringHelper(Object owner) {
            this.entries = new ArrayList<>();
            if (owner == null) {
                throw new NullPointerException("null reference");
            }
            this.owner = owner;
        }


        public final ToStringHelper add(String key, Object value) {
            List<String> entries = this.entries;
            String key2 = key;
            String value2 = String.valueOf(value);
            // The builder capacity is key length + 1 for "=" + value length, so the entry fits
            // without the builder growing.
            entries.add(new StringBuilder((String.valueOf(key2).length() + 1) + String.valueOf(value2).length()).append(key2).append("=").append(value2).toString());
            return this;
        }


        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder(100).append(this.owner.getClass().getSimpleName()).append('{');
            for (int i = 0, size = entries.size(); i < size; i++) {
                sb.append(entries.get(i));
                if (i < size - 1) {
                    sb.append(", ");
                }
            }
            return sb.append('}').toString();
        }

        /**
         * The byte argument is ignored; it delegates to the private constructor, which throws
         * NullPointerException for a null owner.
         */
        public ToStringHelper(Object obj, byte b) {
            this(obj);
        }
    }
}
