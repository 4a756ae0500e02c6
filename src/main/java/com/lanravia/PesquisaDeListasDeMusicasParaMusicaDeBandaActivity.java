/*
 * Makes a chosen song list, and up navigation, open NovaMusicaParaBandaActivity.
 */
package com.lanravia;

import android.content.Intent;

public class PesquisaDeListasDeMusicasParaMusicaDeBandaActivity extends PesquisaDeListasDeMusicasActivity {
  protected Intent getIntentAoSelecionar() {
    return new Intent(this, NovaMusicaParaBandaActivity.class);
  }  
}
