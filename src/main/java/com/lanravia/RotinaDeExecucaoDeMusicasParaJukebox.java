/*
 * Runs the jukebox playback loop on one static MediaPlayer. iniciar asks the server for the next
 * song, and tocar prepares and starts it. The completion listener then, for requested songs, tells
 * the server the song was played, and calls iniciar again unless the state is PARADO. All state is
 * static, and configurar must run before iniciar because every callback uses the stored activity
 * and actions. A stop requested while a server call is pending is only flagged, and the response
 * handler carries it out.
 */
package com.lanravia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.util.HashMap;

import org.json.JSONObject;

public class RotinaDeExecucaoDeMusicasParaJukebox {
	/**
	 * A single player is shared by every call; tocar resets and reuses it rather than creating a
	 * new one.
	 */
	private static MediaPlayer mediaPlayer = new MediaPlayer();
	private static String idTocadorRotina;
	private static Activity activityRotina;
	private static AcoesRotinaDeExecucaoDeMusicasParaJukebox acoesRotina;
	private static String idMusicaDaVezRotina;
	/**
	 * True only when the current track came from the random fallback; on completion it decides
	 * whether the server is notified that requests were served.
	 */
	private static boolean tocandoMusicaAleatoria;
	/**
	 * Deferred stop flag, set by parar() only while a server request is pending; the response
	 * handlers check it before playing anything.
	 */
	private static boolean parar;
	/**
	 * Read by parar to choose between deferring and stopping at once, and by the completion
	 * listener to decide whether the loop continues.
	 */
	private static UltimoEstadoJukebox ultimoEstadoDeJukebox = UltimoEstadoJukebox.PARADO;
	/**
	 * The callback given to parar; acoesParaParar runs it once and then clears it.
	 */
	private static AcaoDeParadaDeJukebox acaoDeParadaDeJukeboxRotina;
	private static boolean emPausa = false;
	
	static {
		// Registered once in the static initializer, so the listener survives resetar and every
		// later configurar.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// A requested song must be reported to the server first; the next iniciar happens
				// only inside that call's success callback.
				if (!tocandoMusicaAleatoria) {
					acoesRotina.aoTentarNotificarQuePedidosForamAtendidos();
					
			    	HashMap<String, String> parametros = new HashMap<String, String>();
			    	parametros.put("idMusica", idMusicaDaVezRotina);
					Servidor.executar("notificarQuePedidosForamAtendidos", parametros, activityRotina, activityRotina.getApplicationContext(), new RespostaDeServidorParaTexto(activityRotina) {
						@Override
						public void sucesso() {
							idMusicaDaVezRotina = null;
							acoesRotina.aoTerminarDeTocarMusicaNaVez();
							// If parar() ran during playback, the state is already PARADO and the
							// loop ends here.
							if (ultimoEstadoDeJukebox != UltimoEstadoJukebox.PARADO) {
								iniciar();
							}
						}
					});
				}
				else {
					acoesRotina.aoTerminarDeTocarMusicaAleatoria();
					tocandoMusicaAleatoria = false;
					if (ultimoEstadoDeJukebox != UltimoEstadoJukebox.PARADO) {
						iniciar();
					}
				}
			}
		});
	}
	
	public static void configurar(String idTocador, Activity activity, AcoesRotinaDeExecucaoDeMusicasParaJukebox acoes) {
		idTocadorRotina = idTocador;
		activityRotina = activity;
		acoesRotina = acoes;
	}
	
	/**
	 * Reset is needed before setDataSource on a player that already played; a failed load stops
	 * the routine and shows an alert without starting playback.
	 */
	private static void tocar(String idMusicaDaVez, String path) {
		mediaPlayer.reset();
		
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
		} catch (Exception e) {
			acoesParaParar();
			AlertUtil.exibirOk(activityRotina, "Não foi possível tocar a música.");
			return;
		}
		ultimoEstadoDeJukebox = UltimoEstadoJukebox.TOCANDO;
		acoesRotina.aoComecarATocarMusicaNaVez();
		// The id is stored before start so the completion listener can report this exact song.
		idMusicaDaVezRotina = idMusicaDaVez;
		mediaPlayer.start();
	}
	
	/**
	 * Returns every flag to idle; the stop callback is cleared after running, so it fires at most
	 * once per parar call.
	 */
	private static void acoesParaParar() {
		acoesRotina.aoConseguirParar();
		tocandoMusicaAleatoria = false;
		parar = false;
		emPausa = false;
		if (acaoDeParadaDeJukeboxRotina != null) {
			acaoDeParadaDeJukeboxRotina.acao();
			acaoDeParadaDeJukeboxRotina = null;
		}
		ultimoEstadoDeJukebox = UltimoEstadoJukebox.PARADO;
	}
	
	public static void iniciar() {
		// Set before the request goes out, so a parar() arriving meanwhile is deferred through the
		// parar flag.
		ultimoEstadoDeJukebox = UltimoEstadoJukebox.AGUARDANDO_SERVIDOR;
		tocandoMusicaAleatoria = false;
		
		if (parar) {
			acoesParaParar();
		}
		else {
			acoesRotina.aoTentarObterMusicaNaVez();
			
	    	HashMap<String, String> parametros = new HashMap<String, String>();
	    	parametros.put("idTocador", idTocadorRotina);
			Servidor.executar("obterMusicaDaVez", parametros, activityRotina, activityRotina.getApplicationContext(), new RespostaDeServidorParaTexto(activityRotina) {
				@Override
				public void sucesso(JSONObject musica) {
					if (parar) {
						acoesParaParar();
					}
					else {
						try {
							tocar(musica.getString("id"), musica.getString("localizacaoDoArquivo"));
						} catch (Exception e) {}
					}
				}
				
				@Override
				public void sucesso() {
					
					SharedPreferences pref = activityRotina.getApplicationContext().getSharedPreferences("LanraViaPref", Context.MODE_PRIVATE);					
					// When this preference is off, or the random request also returns no song, the
					// routine waits 5000 ms and polls again through iniciar.
					if (pref.getBoolean("tocarAleatorioCasoSemPedidos", false)) {
				    	HashMap<String, String> parametros = new HashMap<String, String>();
				    	parametros.put("idTocador", idTocadorRotina);
	
						Servidor.executar("carregarMusicaAleatoriaParaTocar", parametros, activityRotina, activityRotina.getApplicationContext(), new RespostaDeServidorParaTexto(activityRotina) {
							@Override
							public void sucesso(JSONObject musica) {
								if (parar) {
									acoesParaParar();
								}
								else {
									try {
										tocandoMusicaAleatoria = true;
										tocar(musica.getString("id"), musica.getString("localizacaoDoArquivo"));
									} catch (Exception e) {}
								}
							}
							
							@Override
							public void sucesso() {
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {}
								iniciar();
							}
						});
					}
					else {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						iniciar();
					}
				}
				
				@Override
				public void erroDeNegocio(String mensagem) {
					acoesRotina.aoNaoConseguirTocarMusicaNaVez();
					acoesParaParar();
					super.erroDeNegocio(mensagem);
				}

				@Override
				public void aoCancelarTentarNovamenteErroDeConexao() {
					acoesParaParar();
				}
				
			});
		}
	}
	
	public static void parar(AcaoDeParadaDeJukebox acao) {
		// Pausing, rather than stopping, leaves the player in a state that tocar's reset can
		// handle.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		acaoDeParadaDeJukeboxRotina = acao;
		// While a request is pending, nothing is torn down yet; the response handler calls
		// acoesParaParar when it sees the flag.
		if (ultimoEstadoDeJukebox == UltimoEstadoJukebox.AGUARDANDO_SERVIDOR) {
			parar = true;
		}
		else {
			acoesParaParar();
		}
	}
	
	public static void pausa() {
		mediaPlayer.pause();
		emPausa = true;
		ultimoEstadoDeJukebox = UltimoEstadoJukebox.EM_PAUSA;
	}
	
	public static boolean emPausa() {
		return emPausa;
	}
	
	/**
	 * Resumes from the paused position and sets TOCANDO, so the completion listener keeps looping
	 * afterwards.
	 */
	public static void continuar() {
		mediaPlayer.start();
		emPausa = false;
		ultimoEstadoDeJukebox = UltimoEstadoJukebox.TOCANDO;
	}
	
	public static UltimoEstadoJukebox ultimoEstado() {
		return ultimoEstadoDeJukebox;
	}
	
	/**
	 * Clears the configured player id and actions; configurar must be called again before iniciar,
	 * or the callbacks will dereference null.
	 */
	public static void resetar() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		idTocadorRotina = null;
		acoesRotina = null;
		idMusicaDaVezRotina = null;
		tocandoMusicaAleatoria = false;
		parar = false;
		emPausa = false;
		ultimoEstadoDeJukebox = UltimoEstadoJukebox.PARADO;
	}

}
