/*
 * Band variant of TocadorActivity. It supplies the band layout, the title Banda, the server action
 * name used to save its avatar image, and the list-search screen for bands. Up navigation returns
 * to the parent with the clear-top and single-top flags.
 */
package com.lanravia;

import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

public class BandaActivity extends TocadorActivity {
	@Override
	public int getContentView() {
		return R.layout.activity_banda;
	}

	@Override
	public String obterTitulo() {
		return "Banda";
	}

	@Override
	public String obterNomeDaAcaoParaSalvarImagem() {
		return "alterarAvatarDaBanda";
	}

	@Override
	public ActionBarActivity obterActivity() {
		return this;
	}

	@Override
	public Class obterPesquisaDeListaDeMusicas() {
		return PesquisaDeListasDeMusicasParaBandaActivity.class;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean toret;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			NavUtils.navigateUpTo(this, upIntent);
			toret = true;
			break;
        default:
		    toret = super.onOptionsItemSelected(item);
		    break;
        }
        return toret;
	}
}
