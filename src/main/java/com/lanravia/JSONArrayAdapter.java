/*
 * Shows a JSONArray of objects in a list. Each row displays the string stored under the configured
 * title key and, optionally, the subtitle key. setItens replaces the data. The count treats an
 * empty array as one placeholder row showing tituloVazio, and a null array as no rows. Subclasses
 * reach the inflater, the items and the key names through the getters.
 */
package com.lanravia;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONArrayAdapter extends BaseAdapter {
	private JSONArray itens;
    /**
     * Static, so each construction replaces it with the inflater of the newest activity, and every
     * instance shares it.
     */
    private static LayoutInflater inflater=null;
    /**
     * These are key names looked up in each JSON object, not the text shown.
     */
    private String exibirTitulo;
    private String exibirSubtitulo;
    private String tituloVazio;
    
    public JSONArrayAdapter(Activity activity, String exibirTitulo, String exibirSubtitulo, String tituloVazio) {
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.exibirTitulo = exibirTitulo;
        this.exibirSubtitulo = exibirSubtitulo;
        this.tituloVazio = tituloVazio;
    }
    
    public void setItens(JSONArray itens) {
    	this.itens = itens;
    }

    public int getCount() {
        // For example, null gives 0, an empty array gives 1 (the placeholder), and three items
        // give 3.
        return itens == null ? 0 : (itens.length() == 0 ? 1 : itens.length());
    }

    /**
     * Returns null for a null array, and for any position that is not an object. This includes
     * position 0 of an empty array, where getJSONObject throws and the exception is caught.
     */
    public Object getItem(int position){
    	JSONObject item = null;
    	if (itens != null) {
	    	try {
				item = itens.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
        return item;
    }

    public JSONArray getItens() {
    	return this.itens;
    }
    
    public LayoutInflater getLayoutInflater() {
    	return JSONArrayAdapter.inflater;
    }
    
    public String getExibirTitulo() {
    	return this.exibirTitulo;
    }
    
    public String getExibirSubtitulo() {
    	return this.exibirSubtitulo;
    }
    
    /**
     * The position itself is the id, so ids change whenever setItens changes the order.
     */
    public long getItemId(int position){
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (itens != null) {
        	
	            if (itens.length() == 0) {
	                // The placeholder row for an empty array shows tituloVazio.
	                vi = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
	                ((TextView) vi.findViewById(android.R.id.text1)).setText(this.tituloVazio);
	            } else {
	            	// Without a subtitle the platform one-line layout is used; with one,
	            	// item_jsonarray with texto1 and texto2 is used.
	            	if (this.exibirSubtitulo == null) {
		                vi = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		            } else {
		            	vi = inflater.inflate(R.layout.item_jsonarray, parent, false);
		            }
		            
		            // If a key is missing, getString throws and the row is returned with its texts
		            // unset.
		            try {
		            	JSONObject item = itens.getJSONObject(position);
		            	
		            	if (this.exibirSubtitulo != null) {
		            		((TextView) vi.findViewById(R.id.texto1)).setText(item.getString(this.exibirTitulo));
		            		((TextView) vi.findViewById(R.id.texto2)).setText(item.getString(this.exibirSubtitulo));
		            	} else {
		            		((TextView) vi.findViewById(android.R.id.text1)).setText(item.getString(this.exibirTitulo));
		            	}
		            } catch(Exception e) {
		            	
		            }
	            }
        }
        return vi;
    }
}
