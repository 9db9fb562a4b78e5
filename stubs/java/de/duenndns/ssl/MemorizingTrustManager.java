// Stand-in for MemorizingTrustManager (de.duenndns.ssl, not served by any registry), with no UI:
// a server certificate is trusted when the system's default trust manager trusts it, or when that
// certificate was stored with storeCert in the key store file getDir(dirName)/fileName set by
// setKeyStoreFile; otherwise checkServerTrusted throws CertificateException.
package de.duenndns.ssl;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Unlike the real MemorizingTrustManager, which asks the user whether to accept and remember a
 * certificate the system rejects, this stub never asks: such a server check fails unless storeCert
 * already saved that exact leaf certificate (chain[0]). Each instance reads the key store file
 * once, when built, so setKeyStoreFile affects only instances made after it.
 */
public class MemorizingTrustManager implements X509TrustManager {
	private static final char[] PASSWORD = "MTM".toCharArray();
	private static String sDirName = "KeyStore";
	private static String sFileName = "KeyStore.bks";

	private final File mKeyStoreFile;
	private final KeyStore mKeyStore;
	private final X509TrustManager mDefault;

	public MemorizingTrustManager(Context context) {
		mKeyStoreFile = new File(context.getDir(sDirName, Context.MODE_PRIVATE), sFileName);
		mKeyStore = loadKeyStore(mKeyStoreFile);
		mDefault = defaultTrustManager();
	}

	public static void setKeyStoreFile(String dirName, String fileName) {
		sDirName = dirName;
		sFileName = fileName;
	}

	public static X509TrustManager[] getInstanceList(Context context) {
		return new X509TrustManager[] { new MemorizingTrustManager(context) };
	}

	private static KeyStore loadKeyStore(File file) {
		try {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			if (file.exists()) {
				InputStream in = new FileInputStream(file);
				try {
					ks.load(in, PASSWORD);
				} finally {
					in.close();
				}
			} else {
				ks.load(null, null);
			}
			return ks;
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("cannot load " + file, e);
		}
	}

	private static X509TrustManager defaultTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("no default trust manager", e);
		}
		throw new IllegalStateException("no default X509TrustManager");
	}

	/** Remembers cert in the key store file, so it is trusted from now on. */
	public synchronized void storeCert(X509Certificate cert) throws GeneralSecurityException, IOException {
		mKeyStore.setCertificateEntry(cert.getSubjectX500Principal().getName(), cert);
		OutputStream out = new FileOutputStream(mKeyStoreFile);
		try {
			mKeyStore.store(out, PASSWORD);
		} finally {
			out.close();
		}
	}

	public synchronized boolean isCertKnown(X509Certificate cert) {
		try {
			return mKeyStore.getCertificateAlias(cert) != null;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		mDefault.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			mDefault.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			if (chain == null || chain.length == 0 || !isCertKnown(chain[0])) {
				throw e;
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return mDefault.getAcceptedIssuers();
	}
}
