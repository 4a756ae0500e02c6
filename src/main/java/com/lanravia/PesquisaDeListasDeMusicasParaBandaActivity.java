/*
 * Makes a chosen song list, and up navigation, open BandaActivity.
 */
package com.lanravia;

import android.content.Intent;

public class PesquisaDeListasDeMusicasParaBandaActivity extends PesquisaDeListasDeMusicasActivity {
  protected Intent getIntentAoSelecionar() {
    return new Intent(this, BandaActivity.class);
  }  
}
