/*
 * Compiles GLSL text from raw resources into shaders and links a vertex and a fragment shader into
 * a program. Both calls need a current GL context on the calling thread.
 */
package con.andraft.engine.gl;

import android.content.Context;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class ShaderUtils {

	/**
	 * Компилирует шейдер из текста raw-ресурса.
	 */
	public static int compileShader(Context context, int type, int rawId) {
		StringBuilder source = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(rawId)));
			String line;
			while ((line = reader.readLine()) != null) source.append(line).append('\n');
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source.toString());
		GLES20.glCompileShader(shader);
		return shader;
	}

	/**
	 * Собирает программу; атрибуты получают номера по порядку.
	 */
	public static int createProgram(int vertexShader, int fragmentShader, String[] attributes) {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		// Locations are bound before linking, so attributes[i] ends up at location i. For example,
		// {"a", "b"} puts a at 0 and b at 1.
		for (int i = 0; i < attributes.length; i++) GLES20.glBindAttribLocation(program, i, attributes[i]);
		GLES20.glLinkProgram(program);
		return program;
	}
}
