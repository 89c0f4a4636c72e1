/*
 * Runs a GLES 2.0 shader pass that smooths skin and shifts brightness in each frame. The
 * constructor loads both shader sources as raw resources through Credential's context, and throws
 * InternalException when there is no context or either source is empty. onInit must run first: it
 * builds the program, looks up its locations and uploads the starting uniforms. onDraw then
 * renders the input texture into the given framebuffer. The level setters only store values and
 * raise levelsChanged, and the next onDraw uploads them while the program is in use.
 */
package io.privobex.android.sdk.streaming.filter;

import android.opengl.GLES20;
import android.text.TextUtils;

import io.privobex.android.sdk.authentication.credential.Credential;
import io.privobex.android.sdk.streaming.BaseImageFilter;
import io.privobex.android.sdk.streaming.R;
import io.privobex.android.sdk.streaming.error.StreamException;
import io.privobex.android.sdk.streaming.proguard.RawResourceReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class SkinBeautifyFilter extends BaseImageFilter {
	public float skinSmoothnessLevel;
	public float brightnessLevel;
	public final String vertexShaderSource;
	public final String fragmentShaderSource;
	public int program;
	public int positionLocation;
	public int imageTextureLocation;
	public int textureCoordinateLocation;
	public int paramsLocation;
	public int brightnessLocation;
	public int singleStepOffsetLocation;

	/**
	 * Set by updateLevels and cleared by onDraw when it re-uploads, so each change is sent to the
	 * GPU once.
	 */
	public AtomicBoolean levelsChanged = new AtomicBoolean(false);

	/**
	 * Builds a direct buffer in native byte order for the GL calls, e.g. 4 floats take 16 bytes.
	 * It is rewound to 0 so GL reads from the first value.
	 */
	public static FloatBuffer createFloatBuffer(float[] coords) {
		FloatBuffer fb = ByteBuffer.allocateDirect(coords.length * Float.BYTES)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		fb.put(coords);
		fb.position(0);
		return fb;
	}

	public SkinBeautifyFilter(float skinSmoothnessLevel, float brightnessLevel)
			throws StreamException.InternalException {
		if (Credential.getContext() != null) {
			vertexShaderSource = RawResourceReader.readRawResource(Credential.getContext(),
					R.raw.skin_beautify_vertex_shader_code);
			fragmentShaderSource = RawResourceReader.readRawResource(Credential.getContext(),
					R.raw.skin_beautify_fragment_shader_code);
			if (!TextUtils.isEmpty(vertexShaderSource) && !TextUtils.isEmpty(fragmentShaderSource)) {
				this.skinSmoothnessLevel = skinSmoothnessLevel;
				this.brightnessLevel = brightnessLevel;
			} else {
				throw new StreamException.InternalException("Failed to get shader raw resources.");
			}
		} else {
			throw new StreamException.InternalException("Failed to get context.");
		}
	}

	@Override
	public void onInit(int viewWidth, int viewHeight) {
		super.onInit(viewWidth, viewHeight);
		program = createProgram(vertexShaderSource, fragmentShaderSource);
		// The program must be current here because the setter calls below use glUniform, which
		// writes to the current program.
		GLES20.glUseProgram(program);
		positionLocation = GLES20.glGetAttribLocation(program, "position");
		imageTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
		textureCoordinateLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
		paramsLocation = GLES20.glGetUniformLocation(program, "params");
		brightnessLocation = GLES20.glGetUniformLocation(program, "brightness");
		singleStepOffsetLocation = GLES20.glGetUniformLocation(program, "singleStepOffset");

		setSmoothnessParams(skinSmoothnessLevel);
		setBrightness(brightnessLevel);
		setSingleStepOffset(viewWidth, viewHeight);
	}

	@Override
	public void onDraw(int textureName, int frameBuffer) {
		super.onDraw(textureName, frameBuffer);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
		GLES20.glUseProgram(program);
		// compareAndSet reads and clears the flag in one step. A change made after this point
		// raises the flag again and is applied on the next frame.
		if (levelsChanged.compareAndSet(true, false)) {
			setSmoothnessParams(skinSmoothnessLevel);
			setBrightness(brightnessLevel);
		}

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName);
		// Points the sampler uniform at texture unit 0, where textureName was just bound.
		GLES20.glUniform1i(imageTextureLocation, 0);

		mShapeCoordinate.position(0);
		GLES20.glEnableVertexAttribArray(positionLocation);
		// A stride of 8 bytes means two 4-byte floats per vertex in mShapeCoordinate.
		GLES20.glVertexAttribPointer(positionLocation, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 8,
				mShapeCoordinate);

		mTextureCoordinate.position(0);
		GLES20.glEnableVertexAttribArray(textureCoordinateLocation);
		GLES20.glVertexAttribPointer(textureCoordinateLocation, TEXTURE_COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 8,
				mTextureCoordinate);

		GLES20.glViewport(0, 0, mWidth, mHeight);

		GLES20.glClearColor(0, 0, 0, 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndicesOrder.limit(), GLES20.GL_UNSIGNED_SHORT,
				mIndicesOrder);

		// Blocks until the draw into frameBuffer has completed before the state is unbound and the
		// method returns.
		GLES20.glFinish();

		// Unbinds the attributes, texture, program and framebuffer so later GL work starts from
		// the default bindings.
		GLES20.glDisableVertexAttribArray(positionLocation);
		GLES20.glDisableVertexAttribArray(textureCoordinateLocation);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glUseProgram(0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		GLES20.glDeleteProgram(program);
	}

	public void setSkinSmoothnessLevel(float skinSmoothnessLevel) {
		updateLevels(skinSmoothnessLevel, this.brightnessLevel);
	}

	public void setBrightnessLevel(float brightnessLevel) {
		updateLevels(this.skinSmoothnessLevel, brightnessLevel);
	}

	public float getSkinSmoothnessLevel() {
		return skinSmoothnessLevel;
	}

	public float getBrightnessLevel() {
		return brightnessLevel;
	}

	/**
	 * Both setters pass through here, so the flag is raised on any change. The new values reach
	 * the shader only on the next onDraw.
	 */
	public final void updateLevels(float skinSmoothnessLevel, float brightnessLevel) {
		this.skinSmoothnessLevel = skinSmoothnessLevel;
		this.brightnessLevel = brightnessLevel;
		levelsChanged.set(true);
	}

	/**
	 * Compiles both shaders, attaches them and links them, then returns the program handle that
	 * onInit stores and onDestroy deletes.
	 */
	public final int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
		GLES20.glShaderSource(vertexShader, vertexSource);
		GLES20.glCompileShader(vertexShader);
		int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
		GLES20.glShaderSource(fragmentShader, fragmentSource);
		GLES20.glCompileShader(fragmentShader);
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		// Freed with the program, which keeps them while they stay attached.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		return program;
	}

	public final void setSingleStepOffset(int width, int height) {
		float[] singleStepOffset = new float[2];
		// The offset is two texels in normalized coordinates, e.g. a width of 720 gives about
		// 0.00278. A zero size gives an infinite float.
		singleStepOffset[0] = 2.0f / width;
		singleStepOffset[1] = 2.0f / height;
		GLES20.glUniform2fv(singleStepOffsetLocation, 1, singleStepOffset, 0);
	}

	public final void setSmoothnessParams(float skinSmoothnessLevel) {
		float[] params = new float[4];
		// The first two params fall as smoothness rises: level 0 gives (1.0, 1.0, 0.25, 0.25) and
		// level 1 gives (0.4, 0.7, 0.25, 0.25).
		params[0] = 1.0f - 0.6f * skinSmoothnessLevel;
		params[1] = 1.0f - 0.3f * skinSmoothnessLevel;
		params[2] = 0.25f;
		params[3] = 0.25f;
		GLES20.glUniform4fv(paramsLocation, 1, createFloatBuffer(params));
	}

	/**
	 * Level 0.5 sends 0, level 1 sends 0.3 and level 0 sends -0.3.
	 */
	public final void setBrightness(float brightnessLevel) {
		// subtract 0.5 to center the level around 0, then scale by 0.6
		GLES20.glUniform1f(brightnessLocation, 0.6f * (brightnessLevel - 0.5f));
	}
}
