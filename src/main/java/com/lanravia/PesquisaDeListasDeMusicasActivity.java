/*
 * Lists a player's song lists from the server and lets the user open one, delete one or start a
 * new one. onCreate builds the adapter, wires list clicks and calls popularLista. popularLista
 * hides the list behind the progress bar until carregarListasDeMusicas answers for idTocador. The
 * adapter's delete action sends excluirListaDeMusicas and then reloads through popularLista. Each
 * concrete subclass picks, through getIntentAoSelecionar, both the screen a chosen list opens and
 * the target of up navigation. The launching intent's extras are read on every load and
 * navigation, so they must be present, idTocador above all.
 */
package com.lanravia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract so that each subclass supplies only the destination, while the list, the requests and
 * the menu stay shared.
 */
public abstract class PesquisaDeListasDeMusicasActivity extends ActionBarActivity {

  /**
   * Refilled in popularLista's reply and read back by the item click listener through the
   * ListView's adapter.
   */
  private ItensEditaveisAdapter listAdapter;
  private ProgressBar progressBar;

  /**
   * Called on a list click and on up navigation; both callers add extras or flags to the returned
   * Intent.
   */
  protected abstract Intent getIntentAoSelecionar();  

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pesquisa_de_lista_de_musicas);
        
        progressBar = (ProgressBar)findViewById(R.id.lista_de_musicas_progressbar);
        // Visible from the start; popularLista's reply hides it again once the rows are in.
        progressBar.setVisibility(View.VISIBLE);
        
        // Of the two callbacks, the first does nothing, and the second deletes the given list on
        // the server and reloads on success.
        listAdapter = new ItensEditaveisAdapter(this, "nome", new AcaoDeItemEditavel(){
        	@Override
        	public void acao(JSONObject item){
        		
        	}
        }, new AcaoDeItemEditavel(){
        	@Override
        	public void acao(JSONObject item){
        		
        		HashMap<String,String> parametros = new HashMap<String,String>();
	    	  	  
	  	      	try{
	  	      		// If the item has no "id", the exception is swallowed and the request goes out
	  	      		// with an empty map.
	  	      		parametros.put("listaDeMusicasId",item.getString("id"));
	  	      	}catch(Exception e){}
	  	
	  	      	Servidor.executar("excluirListaDeMusicas", parametros, PesquisaDeListasDeMusicasActivity.this, getApplicationContext(), new RespostaDeServidorParaTexto(PesquisaDeListasDeMusicasActivity.this){

	  				@Override
	  				public void sucesso() {
	  					// Reloads from the server rather than removing the row locally, so the
	  					// rows shown always come from a fresh reply.
	  					popularLista();
	  				}
	  	      	});
        	}
        });
        

        
        ListView listView = (ListView)findViewById(R.id.lista_de_listas_de_musicas);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

              // Reads the row through the ListView's adapter, which is listAdapter, so position 0
              // is the "SEM_LISTA" placeholder whenever the player has lists.
              Object item = ((ListView)findViewById(R.id.lista_de_listas_de_musicas)).getAdapter().getItem(position);

              if(item != null) {
                JSONObject lista = (JSONObject)item;
                Intent intent = getIntentAoSelecionar();
                // The player extras from the launching intent are copied so that the next screen
                // works for the same player; a missing extra arrives as null or false.
                Bundle extras = getIntent().getExtras();
                intent.putExtra("idTocador", extras.getString("idTocador"));
                intent.putExtra("isBanda", extras.getBoolean("isBanda"));
                intent.putExtra("usuarioEhAdministrador", extras.getBoolean("usuarioEhAdministrador"));
                intent.putExtra("nome", extras.getString("nome"));
                intent.putExtra("distanciaDeRestricaoDePedidos", extras.getString("distanciaDeRestricaoDePedidos"));
      		  	intent.putExtra("localizacaoThumbnail",extras.getString("localizacaoThumbnail"));
      		  	
                  try {
                // The placeholder row also reaches here, so choosing it sends idListaDeMusicas
                // "SEM_LISTA" with the name "Nenhuma Lista".
                intent.putExtra("idListaDeMusicas", lista.getString("id"));
                intent.putExtra("nomeListaDeMusicas", lista.getString("nome"));
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
                  // Started even when reading id or nome failed, in which case the list extras are
                  // partly or wholly absent.
                  startActivity(intent);
              }
          }

        });
       
        // First load; a successful delete calls it again to refresh.
        popularLista();
        
    }
    


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pesquisa_de_listas_de_musicas, menu);
        return true;
    }

    private void popularLista() {
      // runOnUiThread runs the block at once on the UI thread and posts it otherwise, so
      // popularLista can also be called from the delete reply.
      runOnUiThread(new Runnable() {
          @Override
          public void run() {
              findViewById(R.id.lista_de_listas_de_musicas).setVisibility(View.INVISIBLE);
              progressBar.setVisibility(View.VISIBLE);
          }
      });
        HashMap<String,String> parametros = new HashMap<String,String>();
  	  
      // The only request parameter; the lists are looked up by player.
      parametros.put("idTocador", getIntent().getExtras().getString("idTocador"));
  
      Servidor.executar("carregarListasDeMusicas", parametros, this, getApplicationContext(), new RespostaDeServidorParaTexto(this){

			@Override
			public void sucesso(JSONArray retorno) {
          final JSONArray novo = new JSONArray();
  				// Example: a reply of 3 lists becomes 4 rows with "Nenhuma Lista" first, while an
  				// empty reply stays empty, so the placeholder appears only when lists exist.
  				if(retorno.length() > 0) {
            JSONObject semLista = new JSONObject();
            try {
              semLista.put("id","SEM_LISTA");
              semLista.put("nome","Nenhuma Lista");
            } catch (Exception e) {
            }
            novo.put(semLista);
            // Entries that are not JSON objects throw and are skipped, so the row count can be
            // lower than retorno.length() + 1.
            for(int i = 0; i < retorno.length(); i++) {
              try {
                JSONObject obj = retorno.getJSONObject(i);
                novo.put(obj);
              } catch (Exception e) {
  	        }
            }
  				}
          runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  // Applied on the UI thread, after which the progress bar and the list swap
                  // visibility back.
                  listAdapter.setItens(novo);
                  listAdapter.notifyDataSetChanged();
                  progressBar.setVisibility(View.INVISIBLE);
                  findViewById(R.id.lista_de_listas_de_musicas).setVisibility(View.VISIBLE);
              }
          });
			}
	 
      });
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // A new list is created in NovaListaDeMusicasActivity, which gets this player's extras
        // and returns to this same list search.
        if (id == R.id.action_nova_lista_de_musicas) {
      	  Intent intent = new Intent(this, NovaListaDeMusicasActivity.class);
	    	Bundle extras = getIntent().getExtras();
	    	intent.putExtra("idTocador", extras.getString("idTocador"));
	    	intent.putExtra("isBanda", extras.getBoolean("isBanda"));
	    	intent.putExtra("usuarioEhAdministrador", extras.getBoolean("usuarioEhAdministrador"));
	    	intent.putExtra("nome", extras.getString("nome"));
	  	    intent.putExtra("distanciaDeRestricaoDePedidos", extras.getString("distanciaDeRestricaoDePedidos"));
	  	    intent.putExtra("localizacaoThumbnail",extras.getString("localizacaoThumbnail"));
	  	    // getClass() gives the concrete subclass, sent as a Serializable extra.
	  	    intent.putExtra("pesquisaDeListas", getClass());
	        startActivity(intent);
        	return true;
        }
        if(id == android.R.id.home) {
          // Up goes to the subclass's destination, not to a manifest parent; CLEAR_TOP with
          // SINGLE_TOP reuses an instance already in the back stack and clears the screens above
          // it.
          Intent intent = getIntentAoSelecionar();
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          NavUtils.navigateUpTo(this, intent);
          return true;
        }
        
        return super.onOptionsItemSelected(item);
      }
}
