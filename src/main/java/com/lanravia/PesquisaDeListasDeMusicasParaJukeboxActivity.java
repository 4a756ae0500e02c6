/*
 * Makes a chosen song list, and up navigation, open JukeboxActivity.
 */
package com.lanravia;

import android.content.Intent;

public class PesquisaDeListasDeMusicasParaJukeboxActivity extends PesquisaDeListasDeMusicasActivity {
  protected Intent getIntentAoSelecionar() {
    return new Intent(this, JukeboxActivity.class);
  }  
}
