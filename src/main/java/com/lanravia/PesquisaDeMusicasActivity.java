/*
 * Shows the player's songs, filtered by a search keyword and sorted in one of three orders, and
 * lets the user delete a song or go to the screen for adding one. Every reload goes through
 * popularLista(String). It hides the list and sends pesquisarMusicasPelaLista with idTocador, the
 * keyword and the current tipoDeOrdenacao. On reply it swaps the adapter's items on the UI thread.
 * The search view reloads on each text change, the sort items change tipoDeOrdenacao and reload
 * unfiltered, and a successful delete also reloads.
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
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PesquisaDeMusicasActivity extends ActionBarActivity {

    private ItensEditaveisAdapter adapter;
    private SearchView mSearchView;
    /**
     * Kept across reloads; read by popularLista(String) and changed only by the sort menu items.
     */
    private TipoDeOrdenacaoDeMusicas tipoDeOrdenacao = TipoDeOrdenacaoDeMusicas.MAIS_PEDIDAS;

    private ProgressBar progressBar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pesquisa_de_musicas);
        
        progressBar = (ProgressBar)findViewById(R.id.progressbarPesquisaDeMusicas);
        progressBar.setVisibility(View.VISIBLE);
        
        // Of the two callbacks, the first does nothing, and the second deletes the given song on
        // the server.
        adapter = new ItensEditaveisAdapter(this, "nome", "compositor", new AcaoDeItemEditavel() {
          public void acao(JSONObject obj) {

          }
        }, new AcaoDeItemEditavel() {
          public void acao(JSONObject obj) {
            HashMap<String,String> parametros = new HashMap<String,String>();
            try{
            	// A missing "id" is swallowed, so the delete request goes out without musicaId.
            	parametros.put("musicaId",obj.getString("id"));
            }catch(Exception e){}
      	      Servidor.executar("excluirMusica", parametros, PesquisaDeMusicasActivity.this, getApplicationContext(), new RespostaDeServidorParaTexto(PesquisaDeMusicasActivity.this){

      	      // Both reply forms, with a JSON object and with none, reload the list, so a
      	      // successful delete always refreshes the view.
      	      @Override
				public void sucesso(JSONObject retorno) {
	            	popularLista();
				}
				
      	      @Override        	
      	      public void sucesso() {
                  popularLista();
      	      }
      	      });
          }
        });

        ListView listView = (ListView)findViewById(R.id.lista_de_musicas);
        listView.setAdapter(adapter);

        popularLista();
    }

    /**
     * The empty keyword gives the unfiltered list used at start, after a delete, on search close
     * and on sort changes.
     */
    private void popularLista() {
      popularLista("");
    }

    private void popularLista(String filtro) {
      // Wrapped in runOnUiThread because the delete reply handler also calls popularLista; on the
      // UI thread the block runs at once.
      runOnUiThread(new Runnable() {
          @Override
          public void run() {
        	  findViewById(R.id.lista_de_musicas).setVisibility(View.INVISIBLE);
              progressBar.setVisibility(View.VISIBLE);
          }
      });
    	HashMap<String,String> parametros = new HashMap<String,String>();
    	Bundle extras = getIntent().getExtras();
    	
	  	parametros.put("idTocador", extras.getString("idTocador"));
	  	// Fixed value for listaDeMusicasId; this screen never sends a real list id.
	  	parametros.put("listaDeMusicasId", "NENHUMA_E_TODAS");
	  	parametros.put("palavraChave", filtro);
      // Example: after the artist sort item is picked, tipoDeOrdenacao is ARTISTA and ordenarPor
      // goes out as "artista".
      switch (tipoDeOrdenacao) {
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

        Servidor.executar("pesquisarMusicasPelaLista", parametros, this, getApplicationContext(), new RespostaDeServidorParaTexto(this){

			@Override
			public void sucesso(final JSONArray retorno) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the items with the reply as it is; unlike the song-list search,
                        // no placeholder row is added.
                        adapter.setItens(retorno);
                        adapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.INVISIBLE);
                        findViewById(R.id.lista_de_musicas).setVisibility(View.VISIBLE);
                    }
                });
			}
		 
      });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pesquisa_de_musicas, menu);


        MenuItem searchItem = menu.findItem(R.id.action_search_pesquisa_de_musicas);

        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        mSearchView.setIconifiedByDefault(true);
        // Every text change sends a new request with the current text, so the list reloads while
        // the user types.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
              popularLista(newText);
              // Returning false leaves the SearchView's own default handling in place.
              return false;
            }

            public boolean onQueryTextSubmit(String query) {
              popularLista(query);              
              return false;
            }
        });
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener(){
          // Closing the search reloads with an empty keyword; returning false lets the view clear
          // and collapse itself.
          public boolean onClose() {
            popularLista();
            return false;
          }
        });

        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection
      switch (item.getItemId()) {
          case R.id.action_nova_musica:
              Bundle extras = getIntent().getExtras();
              // isBanda picks the add screen: NovaMusicaParaBandaActivity for a band and
              // AdicionarMusicasParaJukeboxActivity otherwise; the player extras go along.
              Intent intent = new Intent(this,
                extras.getBoolean("isBanda")
                ?NovaMusicaParaBandaActivity.class
                :AdicionarMusicasParaJukeboxActivity.class);
    	      intent.putExtra("idTocador", extras.getString("idTocador"));
    	      intent.putExtra("isBanda", extras.getBoolean("isBanda"));
    	      intent.putExtra("usuarioEhAdministrador", extras.getBoolean("usuarioEhAdministrador"));
    	      intent.putExtra("nome", extras.getString("nome"));
	  	      intent.putExtra("distanciaDeRestricaoDePedidos", extras.getString("distanciaDeRestricaoDePedidos"));
	  	      intent.putExtra("localizacaoThumbnail",extras.getString("localizacaoThumbnail"));

              startActivity(intent);
              return true;
          case android.R.id.home:
            // Up uses the parent activity declared for this screen; the flags reuse that instance
            // if it is already in the back stack.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            NavUtils.navigateUpTo(this, upIntent);
            return true;
          case R.id.action_ordenar_por_mais_pedidas:
            // Changing the order reloads with an empty keyword, so any search text is left out of
            // the request.
            tipoDeOrdenacao = TipoDeOrdenacaoDeMusicas.MAIS_PEDIDAS;
            popularLista();
            return true;
          case R.id.action_ordenar_por_musicas:
            tipoDeOrdenacao = TipoDeOrdenacaoDeMusicas.MUSICA;
            popularLista();
            return true;
          case R.id.action_ordenar_por_artistas:
            tipoDeOrdenacao = TipoDeOrdenacaoDeMusicas.ARTISTA;
            popularLista();
            return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
