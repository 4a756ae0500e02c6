/*
 * Lets a user search the player's songs, pick one and open MusicaActivity for it.
 * popularListaDeMusicas(String) shows the progress bar and sends pesquisarMusicas with idTocador,
 * the keyword and the chosen order. When the reply arrives, it fills the JSONArrayAdapter on the
 * UI thread. The search view reloads on each text change and on close. The three sort items set
 * tipoDeOrdenacao before reloading without a keyword.
 */
package com.lanravia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PesquisaDeMusicasParaPedirActivity extends ActionBarActivity {
  private SearchView mSearchView;
  private JSONArrayAdapter musicasAdapter;
  private TipoDeOrdenacaoDeMusicas tipoDeOrdenacao = TipoDeOrdenacaoDeMusicas.MAIS_PEDIDAS;

  private ProgressBar progressBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pesquisa_de_musicas_para_pedir);


    progressBar = (ProgressBar)findViewById(R.id.progressbarPesquisaDeMusicas);
    progressBar.setVisibility(View.VISIBLE);

    setTitle("Músicas");

    // Enables the up arrow, which onOptionsItemSelected handles through android.R.id.home.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    ListView listView = (ListView)findViewById(R.id.lista_de_musicas);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Reads the row back through the ListView's adapter, which is the musicasAdapter set
        // below.
        Object item = ((ListView)findViewById(R.id.lista_de_musicas)).getAdapter().getItem(position);

        if(item != null) {
          JSONObject musica = (JSONObject)item;
          Intent in = new Intent(PesquisaDeMusicasParaPedirActivity.this, MusicaActivity.class);
          // If "id", "nome" or "compositor" is missing, the extras before it stay set and the rest
          // are skipped; the activity still starts.
          try {
            in.putExtra("idMusica", musica.getString("id"));
            in.putExtra("nomeMusica", musica.getString("nome"));
            in.putExtra("nomeCompositor", musica.getString("compositor"));
          } catch (Exception e) {
            e.printStackTrace();
          }
          // Only three player extras are forwarded here, fewer than the other search screens pass
          // on.
          Bundle bundle = getIntent().getExtras();
          in.putExtra("idTocador", bundle.getString("idTocador"));
          in.putExtra("isBanda", bundle.getBoolean("isBanda"));
          in.putExtra("usuarioEhAdministrador", bundle.getBoolean("usuarioEhAdministrador"));
          startActivity(in);
        }
      }
    });
    // Must be set on the ListView before popularListaDeMusicas runs, since that method's reply
    // writes into it.
    musicasAdapter = new JSONArrayAdapter(this, "nome", "compositor","Nenhuma música");
    listView.setAdapter(musicasAdapter);

    popularListaDeMusicas();
  }

  private void popularListaDeMusicas() {
    popularListaDeMusicas("");
  }

  private void popularListaDeMusicas(String palavraChave) {
    // Touches the views directly, without runOnUiThread, so this must run on the UI thread; its
    // callers here are lifecycle, menu and SearchView callbacks, which do.
    findViewById(R.id.lista_de_musicas).setVisibility(View.INVISIBLE);
    progressBar.setVisibility(View.VISIBLE);
    HashMap<String,String> parametros = new HashMap<String,String>();
    parametros.put("idTocador", getIntent().getExtras().getString("idTocador"));
    // Unlike PesquisaDeMusicasActivity, no listaDeMusicasId is sent, and the request is
    // pesquisarMusicas.
    parametros.put("palavraChave", palavraChave);
    // Example: the default MAIS_PEDIDAS sends ordenarPor "maisPedidas".
    switch(tipoDeOrdenacao) {
      case MAIS_PEDIDAS:
        parametros.put("ordenarPor","maisPedidas");
        break;
      case MUSICA:
        parametros.put("ordenarPor","musica");
        break;
      case ARTISTA:
        parametros.put("ordenarPor","artista");
        break;
    }

    Servidor.executar("pesquisarMusicas", parametros, this, getApplicationContext(), new RespostaDeServidorParaTexto(this){

      @Override
      public void sucesso(final JSONArray retorno) {
        // The reply handler posts to the UI thread before it touches the adapter and views.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            musicasAdapter.setItens(retorno);
            musicasAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.INVISIBLE);
            findViewById(R.id.lista_de_musicas).setVisibility(View.VISIBLE);
          }
        });
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.pesquisa_de_musicas_para_pedir, menu);


    MenuItem searchItem = menu.findItem(R.id.action_search_pesquisa_de_musicas);

    mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
    mSearchView.setIconifiedByDefault(true);
    mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      // Every text change sends a new request with the current text; returning false keeps the
      // SearchView's default handling.
      public boolean onQueryTextChange(String newText) {
        popularListaDeMusicas(newText);
        return false;
      }

      public boolean onQueryTextSubmit(String query) {
        popularListaDeMusicas(query);              
        return false;
      }
    });
    // Closing the search reloads with an empty keyword; returning false lets the view clear and
    // collapse itself.
    mSearchView.setOnCloseListener(new SearchView.OnCloseListener(){
      public boolean onClose() {
        popularListaDeMusicas();
        return false;
      }
    });

    return true;
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up uses the parent declared for this screen; CLEAR_TOP with SINGLE_TOP reuses that
        // instance if it is already in the back stack.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NavUtils.navigateUpTo(this, upIntent);
        return true;
      case R.id.action_ordenar_por_mais_pedidas:
        // Each sort item stores the order, which later searches also use, and then reloads without
        // a keyword.
        tipoDeOrdenacao = TipoDeOrdenacaoDeMusicas.MAIS_PEDIDAS;
        popularListaDeMusicas();
        return true;
      case R.id.action_ordenar_por_musicas:
        tipoDeOrdenacao = TipoDeOrdenacaoDeMusicas.MUSICA;
        popularListaDeMusicas();
        return true;
      case R.id.action_ordenar_por_artistas:
        tipoDeOrdenacao = TipoDeOrdenacaoDeMusicas.ARTISTA;
        popularListaDeMusicas();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
