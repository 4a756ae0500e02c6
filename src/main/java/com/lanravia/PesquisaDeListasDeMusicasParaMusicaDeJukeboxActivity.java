/*
 * Makes a chosen song list, and up navigation, open AdicionarMusicasParaJukeboxActivity.
 */
package com.lanravia;

import android.content.Intent;

public class PesquisaDeListasDeMusicasParaMusicaDeJukeboxActivity extends PesquisaDeListasDeMusicasActivity {
  protected Intent getIntentAoSelecionar() {
    return new Intent(this, AdicionarMusicasParaJukeboxActivity.class);
  }  
}
