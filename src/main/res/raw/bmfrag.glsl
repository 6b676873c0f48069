precision mediump float;
uniform sampler2D u_Texture1;
uniform sampler2D u_Texture2;
uniform vec3 u_Mast;
varying vec2 v_TexCoordinate;
varying float v_Back;

void main() {
    // u_Mast.x: -1 background, -2 table, else the card's cell of the 8 by 5 sheet (39 its back).
    if (u_Mast.x < -0.5) {
        vec4 color = texture2D(u_Texture1, v_TexCoordinate * vec2(8.0, 5.0));
        gl_FragColor = u_Mast.x < -1.5 ? vec4(color.rgb * 0.6, 1.0) : color;
    } else {
        float id = v_Back > 0.5 ? 39.0 : u_Mast.x;
        vec2 cell = vec2(mod(id, 8.0), floor(id / 8.0));
        vec4 color = texture2D(u_Texture1, v_TexCoordinate + cell * vec2(0.125, 0.2));
        // u_Mast.z, Card.getHighlightValue: 1 playable, 0 not playable, 2 plain.
        if (u_Mast.z > 0.5 && u_Mast.z < 1.5) color.rgb = mix(color.rgb, vec3(1.0, 1.0, 0.0), 0.3);
        else if (u_Mast.z > -0.5 && u_Mast.z < 0.5) color.rgb *= 0.5;
        gl_FragColor = color;
    }
}
