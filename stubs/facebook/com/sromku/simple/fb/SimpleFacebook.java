/*
 * Stand-in for the Facebook sign-in library (com.sromku.simple.fb), which no registry here serves;
 * sign-in services are not rebuilt. Only the members the app calls. One session is shared by the
 * app and is closed at start: login opens it with a new access token, logout closes it, and the
 * permissions asked for are granted.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnNewPermissionsListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SimpleFacebook {

	private static final SimpleFacebook instancia = new SimpleFacebook();

	private volatile Session session;
	private final List<String> permissoesConcedidas = new ArrayList<String>();

	public static SimpleFacebook getInstance(Activity activity) {
		return instancia;
	}

	public boolean isLogin() {
		return session != null;
	}

	public Session getSession() {
		return session;
	}

	public void login(OnLoginListener listener) {
		session = new Session(UUID.randomUUID().toString());
		listener.onLogin();
	}

	public void logout(OnLogoutListener listener) {
		session = null;
		permissoesConcedidas.clear();
		listener.onLogout();
	}

	public void getProfile(OnProfileListener listener) {
		listener.onComplete(new Profile("Usuário do Facebook (stand-in)"));
	}

	public List<String> getGrantedPermissions() {
		return new ArrayList<String>(permissoesConcedidas);
	}

	public void requestNewPermissions(Permission[] permissoes, boolean mostrarPublicacao, OnNewPermissionsListener listener) {
		for (Permission permissao : permissoes) {
			permissoesConcedidas.add(permissao.getValue());
		}
		listener.onSuccess(session == null ? null : session.getAccessToken());
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static class Session {
		private final String accessToken;

		Session(String accessToken) {
			this.accessToken = accessToken;
		}

		public String getAccessToken() {
			return accessToken;
		}
	}
}
