/*
 * Decodes a drawable and uploads it as a new RGBA texture with linear filtering and clamped edges,
 * then recycles the bitmap. It needs a current GL context and returns the new texture name.
 */
package con.andraft.engine.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

public final class TextureLoader {

	/**
	 * Загружает картинку в новую текстуру и возвращает её имя.
	 */
	public static int loadTexture(Context context, int drawableId) {
		int[] names = new int[1];
		GLES20.glGenTextures(1, names, 0);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Without density scaling, the texture keeps the pixel size stored in the resource.
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId, options);
		ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount());
		bitmap.copyPixelsToBuffer(pixels);
		// copyPixelsToBuffer leaves the position at the end of the buffer. Rewinding it lets
		// glTexImage2D read from the first pixel.
		pixels.position(0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, names[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
		bitmap.recycle();
		return names[0];
	}
}
