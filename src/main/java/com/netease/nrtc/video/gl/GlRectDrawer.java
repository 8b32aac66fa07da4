/*
 * Draws an OES, RGB or three-plane YUV texture over the whole current viewport as a full-screen
 * quad. Each draw method calls prepare, which finds or builds the shader program for its fragment
 * shader, sets the quad's vertex and texture coordinate arrays and the texture matrix. The method
 * then binds its texture or textures to units 0 to 2, draws a four-vertex triangle strip and
 * unbinds them. Programs are cached per fragment shader and belong to the GL context that was
 * current when they were made; release deletes them.
 */
package com.netease.nrtc.video.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Draws a texture as a rectangle filling the viewport, with one shader program per texture
 * kind (OES, RGB, three YUV planes) built on first use.
 */
public class GlRectDrawer implements GlDrawer {
    /**
     * Positions pass through unchanged and each texture coordinate is multiplied by texMatrix,
     * keeping x and y; with the identity matrix the coordinates reach the fragment shader as
     * given.
     */
    private static final String VERTEX_SHADER =
            "varying vec2 interp_tc;\n"
                    + "attribute vec4 in_pos;\n"
                    + "attribute vec4 in_tc;\n"
                    + "uniform mat4 texMatrix;\n"
                    + "void main() {\n"
                    + "    gl_Position = in_pos;\n"
                    + "    interp_tc = (texMatrix * in_tc).xy;\n"
                    + "}\n";
    private static final String OES_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 interp_tc;\n"
                    + "uniform samplerExternalOES oes_tex;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(oes_tex, interp_tc);\n"
                    + "}\n";
    private static final String RGB_FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec2 interp_tc;\n"
                    + "uniform sampler2D rgb_tex;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(rgb_tex, interp_tc);\n"
                    + "}\n";
    /**
     * Each plane is sampled from its red channel; u and v are shifted by 0.5 so they centre on
     * zero before the fixed mix into RGB, and alpha is 1.
     */
    private static final String YUV_FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec2 interp_tc;\n"
                    + "uniform sampler2D y_tex;\n"
                    + "uniform sampler2D u_tex;\n"
                    + "uniform sampler2D v_tex;\n"
                    + "void main() {\n"
                    + "  float y = texture2D(y_tex, interp_tc).r;\n"
                    + "  float u = texture2D(u_tex, interp_tc).r - 0.5;\n"
                    + "  float v = texture2D(v_tex, interp_tc).r - 0.5;\n"
                    + "  gl_FragColor = vec4(y + 1.403 * v, y - 0.344 * u - 0.714 * v, y + 1.77 * u, 1);\n"
                    + "}\n";
    /**
     * Four vertices in triangle-strip order cover all of clip space, paired in the same order with
     * texture coordinates from 0 to 1, so vertex (1, 1) gets coordinate (1, 1).
     */
    private static final FloatBuffer FULL_RECTANGLE = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    private static final FloatBuffer FULL_RECTANGLE_TEX = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);

    /**
     * Keys are compared by reference, not by string content; this works because prepare is only
     * passed this class's own shader constants, and an equal string built elsewhere would get a
     * program of its own.
     */
    private final Map<String, Integer> programs = new IdentityHashMap<>();

    static FloatBuffer floatBuffer(float... values) {
        // Direct buffer, four bytes per float, native order, as GL needs; 8 values take 32 bytes.
        // The position is reset to 0 after put so GL reads from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    @Override
    public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        prepare(OES_FRAGMENT_SHADER, texMatrix, "oes_tex");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
        draw(viewportX, viewportY, viewportWidth, viewportHeight);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    @Override
    public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        prepare(RGB_FRAGMENT_SHADER, texMatrix, "rgb_tex");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        draw(viewportX, viewportY, viewportWidth, viewportHeight);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        prepare(YUV_FRAGMENT_SHADER, texMatrix, "y_tex", "u_tex", "v_tex");
        // Plane i goes to texture unit i, matching the y, u, v sampler order given to prepare;
        // yuvTextures needs at least three entries.
        for (int i = 0; i < 3; ++i) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
        }
        draw(viewportX, viewportY, viewportWidth, viewportHeight);
        // Each unit is unbound separately, because glBindTexture affects only the active unit.
        for (int i = 0; i < 3; ++i) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    private void draw(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Uses the program of the fragment shader, its samplers bound to texture units 0, 1, 2.
     */
    private void prepare(String fragmentShader, float[] texMatrix, String... samplers) {
        // On a cache miss a new program is compiled and linked, then each sampler uniform is set
        // to its index once; uniform values stay with the program, so later calls skip this step.
        Integer program = programs.get(fragmentShader);
        if (program == null) {
            program = createProgram(VERTEX_SHADER, fragmentShader);
            programs.put(fragmentShader, program);
            GLES20.glUseProgram(program);
            for (int i = 0; i < samplers.length; ++i) {
                GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), i);
            }
        }
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "in_pos");
        int texCoord = GLES20.glGetAttribLocation(program, "in_tc");
        // Each attribute reads 2 floats per vertex with no stride; in_tc is a vec4 in the shader,
        // so GL fills the missing z and w with 0 and 1 before texMatrix is applied.
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE_TEX);
        // Sixteen floats are read from index 0 as column-major, since transpose is false.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "texMatrix"), 1, false, texMatrix, 0);
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            throw new RuntimeException("glCreateProgram() failed. GLES20 error: " + GLES20.glGetError());
        }
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[]{GLES20.GL_FALSE};
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // A failed link throws with the program's info log.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("Could not link program: " + GLES20.glGetProgramInfoLog(program));
        }
        // Attached shaders are only flagged for deletion here; GL frees them together with the
        // program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            throw new RuntimeException("glCreateShader() failed. GLES20 error: " + GLES20.glGetError());
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compileStatus = new int[]{GLES20.GL_FALSE};
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("Could not compile shader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Deletes the programs; runs on the thread whose context made them.
     */
    @Override
    public void release() {
        // Clearing the cache means a later draw compiles fresh programs.
        for (int program : programs.values()) {
            GLES20.glDeleteProgram(program);
        }
        programs.clear();
    }
}
