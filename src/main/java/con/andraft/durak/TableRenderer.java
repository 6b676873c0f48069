package con.andraft.durak;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.MotionEvent;

import con.andraft.engine.gl.ShaderUtils;
import con.andraft.engine.gl.TextureLoader;
import con.andraft.durak.layout.Card;
import con.andraft.durakrus.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//отрисовка карт и стола. Каждая карта задаёт свою матрицу модел-вью
public final class TableRenderer implements GLSurfaceView.Renderer
{
	public static volatile int active_count = 0;
	private int mvp_location;
	private int pos_location;
	private int view_location;
	private int texcoord_location;
	private int mast_location;
	private int texture;
	private int background;
	
	/**
	 * v1 holds positions (3 floats per vertex) and v2 holds texture coordinates (2 per vertex),
	 * both for the same 12 vertices.
	 */
	private final FloatBuffer v1;
	private final FloatBuffer v2;
	
	//матрицы для преобразования координат вершин
	private volatile float[] view_matrix = new float[16];
	private final float[] modelp_matrix = new float[16];
	private final float[] modelt_matrix = new float[16];
	private final float[] projection_matrix = new float[16];
	private final float[] mvp_matrix = new float[16];
	
	//точки, по которым находится палец игрока
	private volatile Float face_touch_x = null;
	private volatile Float face_touch_y = null;
	private volatile boolean m_hasReleased = false;

	private final Context context;
	private ConcurrentHashMap v_map;

	private final int kol_kart = 4;
	private final int kol_vert = 2;

	//закачиваем массив вершин в FloatBuffer
	public TableRenderer(Context context)
	{
		this.context = context;
		// Vertices 0-5 form the face. Vertices 6-11 form the back, 0.00001 lower with reversed
		// winding, so culling shows one side at a time without depth fighting.
		float[] str_m = {
				//лицевая сторона: два треугольника
				1f, 0f, 1f,
				1f, 0f, -1f,
				-1f, 0f, -1f,
				-1f, 0f, -1f,
				-1f, 0f, 1f,
				1f, 0f, 1f,
				//обратная сторона, чуть ниже лицевой, с обратным обходом вершин
				-1f, -0.00001f, -1f,
				1f, -0.00001f, -1f,
				1f, -0.00001f, 1f,
				1f, -0.00001f, 1f,
				-1f, -0.00001f, 1f,
				-1f, -0.00001f, -1f,
		};
		
		// One card cell spans 0.125 of the texture's width and 0.2 of its height.
		float[] tex_m = {
				//текстурные координаты лицевой стороны
				0.000f, 0.000f, 0.000f, 0.2f, 0.125f, 0.2f,
				0.125f, 0.2f, 0.125f, 0.000f, 0.000f, 0.000f,
				//текстурные координаты обратной стороны
				0.000f, 0.000f, 0.125f, 0.000f, 0.125f, 0.2f,
				0.125f, 0.2f, 0.000f, 0.2f, 0.000f, 0.000f,
		};

		// Initialize the buffers.
		v1 = ByteBuffer.allocateDirect(str_m.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// 36 floats, 144 bytes, in native order. position(0) is needed because put advances the
		// position and glVertexAttribPointer reads from the current position.
		v1.put(str_m).position(0);
		
		v2 = ByteBuffer.allocateDirect(tex_m.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		v2.put(tex_m).position(0);
	}
	
	//возвращает итератор по спискам карт игроков
	private synchronized Iterator users_array_ite()
	{
		return v_map.values().iterator();
	}
	
	//рисует карту
	private synchronized void DrawCard(Card card)
	{
		//задаёт трансформацию модел-вью
			Matrix.multiplyMM(mvp_matrix, 0, view_matrix, 0, card.computeLayout(face_touch_x,face_touch_y,m_hasReleased, v_map), 0);
		//задаёт матричный uniform модел-вью
			GLES20.glUniformMatrix4fv(view_location, 1, false, card.computeLayout(face_touch_x,face_touch_y,m_hasReleased,v_map), 0);
			
			// mvp = projection * view * model, while u_ViewMatrix receives the card's model matrix
			// alone.
			Matrix.multiplyMM(mvp_matrix, 0, projection_matrix, 0, mvp_matrix, 0);
			GLES20.glUniformMatrix4fv(mvp_location, 1, false, mvp_matrix, 0);
			try
			{
				// If getId or getHighlightValue throws NullPointerException, u_Mast keeps the
				// previous card's value and the card is still drawn.
				GLES20.glUniform3f(mast_location, card.getId(), 0f, card.getHighlightValue());
			}
			catch (NullPointerException e)
			{
							
			}
			// All 12 vertices are drawn, so both faces render; the table and background draw only
			// the first 6.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 12);
		
	}

	/**
	 * Uses whatever texture is bound; onDrawFrame binds the background texture first. u_Mast x is
	 * -2 here and -1 for the background.
	 */
	private void DrawTable()
	{
		Matrix.multiplyMM(mvp_matrix, 0, view_matrix, 0, modelt_matrix, 0);
		GLES20.glUniformMatrix4fv(view_location, 1, false, modelt_matrix, 0);
		Matrix.multiplyMM(mvp_matrix, 0, projection_matrix, 0, mvp_matrix, 0);
		GLES20.glUniformMatrix4fv(mvp_location, 1, false, mvp_matrix, 0);
		GLES20.glUniform3f(mast_location, -2, 0f, 0f);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}

	private void DrawBackground()
	{
		Matrix.multiplyMM(mvp_matrix, 0, view_matrix, 0, modelp_matrix, 0);
		GLES20.glUniformMatrix4fv(view_location, 1, false, modelp_matrix, 0);
		Matrix.multiplyMM(mvp_matrix, 0, projection_matrix, 0, mvp_matrix, 0);
		GLES20.glUniformMatrix4fv(mvp_location, 1, false, mvp_matrix, 0);
		GLES20.glUniform3f(mast_location, -1, 0f, 0f);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}


	public void onTouchEvent(MotionEvent event, PrefGLSurfaceView view)
	{
		switch (event.getAction())
		{
			//срабатывает при первом нажатии
			case MotionEvent.ACTION_DOWN:
				view.resumeRendering();
				face_touch_x = Float.valueOf(event.getX());
				face_touch_y = Float.valueOf(event.getY());
				break;

			//при движении пальца по экрану
			case MotionEvent.ACTION_MOVE:
				view.resumeRendering();
				face_touch_x = Float.valueOf(event.getX());
				face_touch_y = Float.valueOf(event.getY());
				break;

				//отпускание палец с экрана
			case MotionEvent.ACTION_UP:
				// Set before the coordinates are cleared. onDrawFrame resets it only after a frame
				// that began with it set has laid out every card, so a frame sees the release once.
				m_hasReleased = true;
				view.resumeRendering();
				face_touch_x = null;
				face_touch_y = null;
				break;
		}
	}

	public void setZoneCards(ConcurrentHashMap zoneCards)
	{
		v_map = zoneCards;
		users_array_ite();
	}

	/**
	 * Drawing order is background, table, then cards, with blending on, so the cards overlay the
	 * table.
	 */
	@SuppressLint("WrongCall")
	@Override
	public void onDrawFrame(GL10 gl10)
	{
		boolean released = m_hasReleased;
		//Стираем сцену
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
		//задаём массив вершин для шейдеров
		GLES20.glVertexAttribPointer(pos_location, 3, GLES20.GL_FLOAT, false, 0, v1);
		//задаём массив текстурных координат для шейдеров
		GLES20.glVertexAttribPointer(texcoord_location, 2, GLES20.GL_FLOAT, false, 0, v2);		
		//устанавливаем текстуру фона
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, background);
		DrawBackground();
	
		DrawTable();
	
		// The card atlas is bound only after the table, so the background and table both sample
		// the background texture.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);

		if(v_map != null)
		{
			// Each value is a CopyOnWriteArrayList, so the loop walks a snapshot even if a hand
			// changes meanwhile.
			Iterator ite = users_array_ite();
			while (ite.hasNext() )
			{
				//список карт игрока
				CopyOnWriteArrayList<Card> cards = (CopyOnWriteArrayList<Card>) ite.next();
				for(Card card : cards )
				{
					DrawCard(card);
				}
			}
		}
		
		if (released) m_hasReleased = false;
	}
	
	//происходит при изменении размеров поверхности
	@Override
	public void onSurfaceChanged(GL10 gl10, int width, int height)
	{
		DurakGame.screenWidth = width;
		DurakGame.screenHeight = height;
		GLES20.glViewport(0,0,width,height);
		GLES20.glClearColor(0.25f, 0.01f, 0.01f, 1f);
		// The frustum is fixed rather than derived from width and height: x is ±0.6818182, y is
		// ±1, near is 1, far is 30.
		Matrix.frustumM(projection_matrix, 0, -0.6818182f, 0.6818182f, -1f, 1f, 1f, 30f);
		Matrix.setIdentityM(view_matrix, 0);
		// Eye at (0,7,1) looking at (0,3,-2), with up vector (0,-1,-8).
		Matrix.setLookAtM(view_matrix, 0,  0f,7,1f, 0,3,-2f, 0f,-1f,-8f);
	
		Matrix.setIdentityM(modelp_matrix, 0);
		Matrix.translateM(modelp_matrix, 0, 0f, -1f, -2f);
		// Transforms apply in reverse call order: the ±1 quad is scaled to 14 by 10, then moved by
		// (0,-1,-2).
		Matrix.scaleM(modelp_matrix, 0, 7f, 1f, 5f);
		
		Matrix.setIdentityM(modelt_matrix, 0);
		Matrix.translateM(modelt_matrix, 0, 0f, -2f, -10f);
		Matrix.rotateM(modelt_matrix, 0, 40f, 1f, 0f, 0f );		
		// Scaled to 32 by 20 first, then tilted 40 degrees about X, then moved to (0,-2,-10).
		Matrix.scaleM(modelt_matrix, 0, 16f, 1f, 10f);
	}
	
	//происходит при создании поверхности
	@Override
	public void onSurfaceCreated(GL10 gl10, EGLConfig eGLConfig)
	{
		String[] n = {"a_Position","a_TexCoordinate"};
		int vs_bm = ShaderUtils.compileShader(context, GLES20.GL_VERTEX_SHADER, R.raw.bmvertex);
		int fs_bm = ShaderUtils.compileShader(context, GLES20.GL_FRAGMENT_SHADER, R.raw.bmfrag);
		int shader_program = ShaderUtils.createProgram(vs_bm, fs_bm, n);
		//загружаем текстуру карт
		texture = TextureLoader.loadTexture(context, R.drawable.small);
		//загружаем текстуру фона
		background = TextureLoader.loadTexture(context, R.drawable.fon);
		//загружаем дополнительную текстуру
		int background_2 = TextureLoader.loadTexture(context, R.drawable.obrez);
		//получаем ссылки на юниформы и атрибуты в программе
		mvp_location = GLES20.glGetUniformLocation(shader_program, "u_MVPMatrix");
		view_location = GLES20.glGetUniformLocation(shader_program, "u_ViewMatrix");
		pos_location = GLES20.glGetAttribLocation(shader_program, "a_Position");
		texcoord_location = GLES20.glGetAttribLocation(shader_program, "a_TexCoordinate");
		mast_location = GLES20.glGetUniformLocation(shader_program, "u_Mast");
		// These arrays stay enabled for the surface's lifetime; onDrawFrame only resets their
		// pointers.
		GLES20.glEnableVertexAttribArray(texcoord_location);
		GLES20.glEnableVertexAttribArray(pos_location);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnable(GLES20.GL_BLEND);
		// With culling on, only the side whose winding faces the camera is drawn; see the two
		// halves of the vertex array.
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glEnable(GL10.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glClearDepthf(1f);
		// The glUniform1i calls below need this program to be current.
		GLES20.glUseProgram(shader_program);
		
		v2.position(0);
		
		int n1 = GLES20.glGetUniformLocation(shader_program, "u_Texture1");
		int n2 = GLES20.glGetUniformLocation(shader_program, "u_Texture2");
		
		// GL_TEXTURE1 is left active, so the glBindTexture calls in onDrawFrame bind to unit 1,
		// which u_Texture1 reads.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, background_2);
		GLES20.glUniform1i(n1, 1);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glUniform1i(n2, 0);
		
	}

}
