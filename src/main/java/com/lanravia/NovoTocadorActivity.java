/*
 * Lets the user create a player, either a band or a jukebox, with an optional square avatar taken
 * by the camera or picked from the gallery. Tapping the avatar opens a choice dialog, and the
 * chosen image comes back through onActivityResult. It is then center-cropped and kept in
 * imagemParaUpload. The create button shows a progress dialog, optionally waits for a GPS fix,
 * then calls criarTocador. That method validates the location fields, sends the creation request
 * and, on success, uploads the kept image against the returned id before opening the player search
 * screen.
 */
package com.lanravia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class NovoTocadorActivity extends ActionBarActivity {

	/**
	 * Request codes that let onActivityResult tell a camera result from a gallery result.
	 */
	private int REQUEST_IMAGE_CAPTURE = 1;
	private int REQUEST_LOAD_IMAGE = 2;
	
	/**
	 * Absolute path of the temp file handed to the camera. createImageFile sets it, and the
	 * capture result reads it because the camera writes to this file rather than returning the
	 * image.
	 */
	private String mCurrentPhotoPath;
	private ImageView imageView;
	
	/**
	 * Square crop of the last chosen image; while it is null, creation skips the avatar upload.
	 */
	private Bitmap imagemParaUpload;
	/**
	 * Created on the create click and dismissed by the later branches before they alert or
	 * navigate.
	 */
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_novo_tocador);
		
		// The camera may outlive this instance, so the path it writes to is kept across recreation.
		if (savedInstanceState != null) {
			mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
		}
		
		imageView = (ImageView) findViewById(R.id.imageview_avatar);
		
		// Preferences file shared with the jukebox creation below, in private mode.
		final SharedPreferences pref = getApplicationContext().getSharedPreferences("LanraViaPref", MODE_PRIVATE);
        ((RadioButton) findViewById(R.id.radio_tipo_de_tocador_banda)).setChecked((pref.getString("idJukebox_"+pref.getString("usuario_id", null), null)) != null);
		
        // Item indices map to actions: 0 takes a photo, 1 picks from the gallery, 2 cancels.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
    	    .setItems(new CharSequence[] { "Tirar Foto", "Escolher da Galeria", "Cancelar" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
		        if (item == 0) {
		        	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera is launched only when some installed app handles image capture;
					// otherwise the tap does nothing.
					if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				        File photoFile = null;
				        try {
							photoFile = createImageFile();
						} catch (IOException ex) {
							AlertUtil.exibirOk(NovoTocadorActivity.this, "Erro ao obter imagem");
						}
				        // photoFile stays null when createImageFile threw, so the camera is not
				        // started after the error alert.
				        if (photoFile != null) {
				            // EXTRA_OUTPUT makes the camera write the full image to this file,
				            // which is why the result is later read from mCurrentPhotoPath.
				            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				                    Uri.fromFile(photoFile));
				            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
				        }
				    }
		        } else if(item == 1) {
		        	// The gallery returns a content URI, resolved to a file path in
		        	// onActivityResult.
		        	Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		        	startActivityForResult(intent, REQUEST_LOAD_IMAGE);
		        }  else if(item == 2) {
		        	dialog.dismiss();
		        }
			}
		});
        
        // The same builder is reused, so each tap shows a fresh dialog with the same three items.
        imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				builder.show();
			}
		});
		
        ((RadioButton) findViewById(R.id.radio_tipo_de_tocador_banda)).setChecked(true);
		
		Button criarTocador = (Button) findViewById(R.id.criarTocador);
		criarTocador.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				// The dialog is shown before branching, so each branch below is responsible for
				// dismissing it.
				runOnUiThread(new Runnable() {public void run() {progress = ProgressDialog.show(NovoTocadorActivity.this, "", "Salvando...", true);}});
				
				if(((RadioButton) findViewById(R.id.radio_localizacao_posicao_atual)).isChecked()) {
					
					// On the GPS path, criarTocador runs later from the location callback, with
					// the coordinates turned into strings.
					if(GPSUtil.podeObterLocalizacao(NovoTocadorActivity.this)) {
						GPSUtil.obterLocalizacao(NovoTocadorActivity.this, new RespostaGPS() {
							public void resposta(double latitude, double longitude) {
								criarTocador(String.valueOf(latitude), String.valueOf(longitude));
							}
						});
					} else {
						progress.dismiss();
						AlertUtil.exibirOk(NovoTocadorActivity.this, "Não foi possível obter sua localização atual");
					}
					
				} else {
					// Any location choice other than current position sends null coordinates.
					criarTocador(null, null);
				}
				
				
			}
		});
	}
	
	/**
	 * Checks the location fields, builds the request map and picks the endpoint from the player
	 * type radio. A band goes to criarBanda and then alterarAvatarDaBanda. A jukebox goes to
	 * criarJukebox, stores its id in preferences, then goes to alterarAvatar.
	 */
	private void criarTocador(String latitude, String longitude) {

		final HashMap<String, String> parametros = new HashMap<String, String>();
		
		// Rejects the form when none of the three location options is selected.
		if(	!((RadioButton) findViewById(R.id.radio_localizacao_nao_informar)).isChecked() &&
				!((RadioButton) findViewById(R.id.radio_localizacao_posicao_atual)).isChecked() &&
				!((RadioButton) findViewById(R.id.radio_localizacao_endereco)).isChecked()) {
			
			progress.dismiss();
			AlertUtil.exibirOk(NovoTocadorActivity.this, "Favor selecionar campo localização");
		} else {
			String endereco = ((EditText) findViewById(R.id.novo_tocador_endereco)).getText().toString();
			
			// The address option needs non-blank text; for example "  " trims to "" and is
			// rejected.
			if(((RadioButton) findViewById(R.id.radio_localizacao_endereco)).isChecked() && (endereco == null || "".equals(endereco.trim()))) {

				progress.dismiss();
				AlertUtil.exibirOk(NovoTocadorActivity.this, "Favor preencher campo endereço");
			}
			else {
				String distanciaRestricaoDePedidos = ((EditText) findViewById(R.id.novo_tocador_distanciaRestricaoDePedidos)).getText().toString();
			
				parametros.put("nome", ((EditText) findViewById(R.id.novo_tocador_nome)).getText().toString());
				parametros.put("endereco", endereco);
				// The restriction flag follows whether the distance text is non-empty, without
				// trimming: "" gives "false", "5" gives "true".
				parametros.put("restringePedidosPelaLocalizacao", String.valueOf(distanciaRestricaoDePedidos != null &&  !"".equals(distanciaRestricaoDePedidos)));
				parametros.put("distanciaDeRestricaoDePedidos", distanciaRestricaoDePedidos);
				// Latitude and longitude stay null unless they came from GPS.
				parametros.put("latitude", latitude);
				parametros.put("longitude", longitude);
				
				if(((RadioButton) findViewById(R.id.radio_tipo_de_tocador_banda)).isChecked()) {
					Servidor.executar("criarBanda", parametros, NovoTocadorActivity.this, getApplicationContext(), new RespostaDeServidorParaTexto(NovoTocadorActivity.this) {
						public void sucesso(JSONObject retorno) {
							
							// The avatar upload waits for creation because it needs the id the
							// server returns.
							if(imagemParaUpload != null) {
								try {
									HashMap<String, String> parametros = new HashMap<String, String>();
									// getString throws JSONException when "id" is absent; the
									// catch below then dismisses the dialog and shows an error.
									parametros.put("idTocador", retorno.getString("id"));
	
									Servidor.uploadDeImagem("alterarAvatarDaBanda", parametros, NovoTocadorActivity.this, getApplicationContext(), new RespostaDeServidorParaUploadDeImagem(imagemParaUpload, NovoTocadorActivity.this) {
										public void sucesso() {
											progress.dismiss();
											startActivity(new Intent(NovoTocadorActivity.this, PesquisaDeTocadoresActivity.class));
										}
									});	
								} catch (Exception e) {
									e.printStackTrace();
									progress.dismiss();
									AlertUtil.exibirOk(NovoTocadorActivity.this, "Erro ao salvar imagem");
								}
							} else {
								progress.dismiss();
								startActivity(new Intent(NovoTocadorActivity.this, PesquisaDeTocadoresActivity.class));
							}
						}
						// The dialog and alert are touched only inside runOnUiThread.
						public void erroDeNegocio(final String mensagem) {
							runOnUiThread(new Runnable() { 
								public void run() { 
									progress.dismiss();
									AlertUtil.exibirOk(NovoTocadorActivity.this, mensagem); 
								} 
							});
						}
					});
				} else {
					Servidor.executar("criarJukebox", parametros, NovoTocadorActivity.this, getApplicationContext(), new RespostaDeServidorParaTexto(NovoTocadorActivity.this) {
						public void sucesso(JSONObject retorno)  {

							SharedPreferences pref = getApplicationContext().getSharedPreferences("LanraViaPref", MODE_PRIVATE);
							SharedPreferences.Editor editor = pref.edit();
							
							try {
								String idTocador = retorno.getString("id");
								// The key is per user, and onCreate reads the same key to preset
								// the band radio. If usuario_id is absent, string concatenation
								// makes the key "idJukebox_null".
								editor.putString("idJukebox_"+pref.getString("usuario_id", null), idTocador);
								
								// commit writes synchronously, so the id is stored before the
								// upload starts or the next screen opens.
								editor.commit();

								if(imagemParaUpload != null) {
									try {
										HashMap<String, String> parametros = new HashMap<String, String>();
										parametros.put("idTocador", idTocador);
		
										Servidor.uploadDeImagem("alterarAvatar", parametros, NovoTocadorActivity.this, getApplicationContext(), new RespostaDeServidorParaUploadDeImagem(imagemParaUpload, NovoTocadorActivity.this) {
											public void sucesso() {
												progress.dismiss();
												startActivity(new Intent(NovoTocadorActivity.this, PesquisaDeTocadoresActivity.class));
											}
										});	
									} catch (Exception e) {
										e.printStackTrace();
										progress.dismiss();
										AlertUtil.exibirOk(NovoTocadorActivity.this, "Erro ao salvar imagem");
									}
								} else {
									progress.dismiss();
									startActivity(new Intent(NovoTocadorActivity.this, PesquisaDeTocadoresActivity.class));
								}
							} catch (Exception e) { }
						}
						public void erroDeNegocio(final String mensagem) {
							runOnUiThread(new Runnable() { public void run() { progress.dismiss(); AlertUtil.exibirOk(NovoTocadorActivity.this, mensagem); } });
						}
					});
				}
			}
		}
	}

	/**
	 * Creates an empty, timestamped JPEG file in the public Pictures directory and records its
	 * path as a side effect. createTempFile inserts generated characters between prefix and
	 * suffix, so two captures in the same second still get different names.
	 */
	private File createImageFile() throws IOException {
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp + "_";
	    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	    File image = File.createTempFile(imageFileName, ".jpg", storageDir);
	    mCurrentPhotoPath = image.getAbsolutePath();
	    return image;
	}
	
	// Recorta o centro da imagem em um quadrado
	private Bitmap fazerImagemQuadrada(Bitmap imageBitmap) {
		Bitmap bmpQuadrado;
		// For landscape 1600x1200 the crop starts at x = 800 - 600 = 200 and is 1200x1200. For
		// portrait 1200x1600 it starts at y = 200 instead.
		if (imageBitmap.getWidth() >= imageBitmap.getHeight()){
			bmpQuadrado = Bitmap.createBitmap(imageBitmap, 
			  imageBitmap.getWidth()/2 - imageBitmap.getHeight()/2,
			  0,
			  imageBitmap.getHeight(), 
			  imageBitmap.getHeight()
			  );
			} else {
				bmpQuadrado = Bitmap.createBitmap(imageBitmap, 
				  0,
				  imageBitmap.getHeight()/2 - imageBitmap.getWidth()/2,
				  imageBitmap.getWidth(),
				  imageBitmap.getWidth()
				  ); 
			}
		return bmpQuadrado;
	}
	
	private void definirImagemComoSelecionada(String path) {
		// decodeFile returns null when the path is unreadable or not a decodable image.
		Bitmap imagem = BitmapFactory.decodeFile(path);
		if (imagem == null) {
			AlertUtil.exibirOk(this, "Erro ao obter imagem");
			return;
		}
		imagemParaUpload = fazerImagemQuadrada(imagem);
		// Only the preview is scaled to the view's current size; imagemParaUpload keeps the
		// full-resolution square crop.
		imageView.setImageBitmap(ThumbnailUtils.extractThumbnail(imagemParaUpload, imageView.getWidth(), imageView.getHeight()));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the path lets the capture result find its file after the activity is recreated.
		outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Results other than RESULT_OK are ignored, so any previously chosen image stays.
	    if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
	        definirImagemComoSelecionada(mCurrentPhotoPath);
	    } else if (requestCode == REQUEST_LOAD_IMAGE && resultCode == RESULT_OK) {
	    	Uri selectedImage = data.getData();
	        // The DATA column holds the filesystem path, read from the cursor's first row.
	        String[] filePathColumn = { MediaStore.Images.Media.DATA };
	
	        Cursor cursor = getContentResolver().query(selectedImage,
	                filePathColumn, null, null, null);
	        cursor.moveToFirst();
	
	        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	        String picturePath = cursor.getString(columnIndex);
	        cursor.close();
	        
	        definirImagemComoSelecionada(picturePath);
	    }
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up navigation rebuilds the parent intent. CLEAR_TOP with SINGLE_TOP reuses an
				// existing parent instance instead of stacking a new one.
				Intent intent = NavUtils.getParentActivityIntent(this);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        NavUtils.navigateUpTo(this, intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
