/*
 * Callback receiving a song as JSON plus the Button that requested it.
 */
package com.lanravia;

import android.widget.Button;

import org.json.JSONObject;

public interface AcaoMusicaTocada {
    void acao(JSONObject musica, Button botaoQuePediuEssaMusica);
}
