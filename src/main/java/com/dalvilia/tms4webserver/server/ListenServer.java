/*
 * Runs a listening socket on its own thread. The constructor binds it, using a TLS socket built
 * from TLSHelper's key managers when TMS4WebServer.isCheckPieVersion() is true and a plain
 * ServerSocket otherwise. If the port is taken, it tries the next port. run accepts connections,
 * turns on keep-alive and no-delay, and passes each socket to the Controller. stopServer ends the
 * loop.
 */
package com.dalvilia.tms4webserver.server;

import android.os.Build;
import android.util.Log;

import com.dalvilia.tms4webserver.TMS4WebServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class ListenServer extends Thread {
	private ServerSocket _listenSoc = null;

	private boolean _bStatus;
	private Controller _controller;
	private boolean _viewlog = true;
	private String TAG = "TMS4ListenServer";

	int _port;

	public ListenServer( int nPort, Controller controller ) {
		CreateServer( nPort );
		_controller = controller;
	}

	private void CreateServer( int port ) {
		if( _listenSoc != null ) return;

		try {
			if (TMS4WebServer.isCheckPieVersion()) {
	      // TLS server socket with the self-signed root CA key
	      SSLContext sslContext = SSLContext.getInstance("TLS");
	      sslContext.init(TLSHelper.getSelfSignedRootCAKey(), null, null);
	      final SSLServerSocketFactory sslServerSocketFactory = sslContext.getServerSocketFactory();
	      // Per the ServerSocketFactory contract, a backlog of 0 uses the default queue length and
	      // a null address binds all local interfaces.
	      _listenSoc = sslServerSocketFactory.createServerSocket(port, 0, null);

			}	else {
	      //create listen server socket.
	  		_listenSoc = new ServerSocket( port );
			}
		} catch( FileNotFoundException e ) {
			e.printStackTrace();
		} catch( java.net.BindException e ) {
			// port in use: retry with the next one
			if( port >= 65535 ) port -= 1000;
			port++;
			CreateServer( port );
		} catch( IOException e ) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}catch (KeyManagementException e) {
			e.printStackTrace();
		}catch (CertificateException e) {
			e.printStackTrace();
		}catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		}catch (KeyStoreException e1) {
			e1.printStackTrace();
		}
	}

	public int getPort() {
		if( _listenSoc == null ) throw new IllegalStateException( "ServerSocket not bound." );
		// Reports the port actually bound, which can differ from the one requested after bind
		// retries. Other failures in CreateServer leave the socket null and this throws.
		return _listenSoc.getLocalPort();
	}

	public void stopServer() throws IOException {
		// Closing makes a blocked accept throw; the catch below swallows it, and the next loop
		// check sees the closed socket and cleared flag and exits.
		_listenSoc.close();
		_bStatus = false;
	}

	@Override
	public void run() {
		_bStatus = true;

		if( _viewlog ) Log.e( TAG, "port : " + _listenSoc.getLocalPort() );
		while( _listenSoc != null && _bStatus && !Thread.currentThread().isInterrupted() ) {
			Socket connectionSocket = null;
			if( _listenSoc.isClosed() ) break;
		  try {
				if( ( connectionSocket = _listenSoc.accept() ) == null ) continue;

				if (TMS4WebServer.isCheckPieVersion()) {
          // The cast holds because the same isCheckPieVersion check chose the SSL factory when the
          // socket was created.
          final SSLSocket sslSocket = (SSLSocket) connectionSocket;
          sslSocket.addHandshakeCompletedListener( new HandshakeCompletedListener() {
          	public void handshakeCompleted(HandshakeCompletedEvent event) {
          		if (_viewlog) Log.d(TAG, "[DALVILIA] Self-Signed Root CA Handshake Completed!");
          	}
          });
				}

				// Logs the previous keep-alive value for models starting with "IM-A" on API 15 or
				// later. After this block the generic check below finds keep-alive already on.
				if( Build.MODEL.startsWith( "IM-A" ) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ) {
					if( _viewlog ) Log.e( TAG, "keep... : " + connectionSocket.getKeepAlive() );
					connectionSocket.setKeepAlive( true );
					connectionSocket.setTcpNoDelay( true );
				}

				// keepAlive
				if( !connectionSocket.getKeepAlive() ) {
					connectionSocket.setKeepAlive( true );
					connectionSocket.setTcpNoDelay( true );
				}

				if( _viewlog ) Log.e( TAG, "startThread : " + connectionSocket );
				// From here the Controller owns the socket; this loop keeps no reference to it.
				_controller.startThread( connectionSocket );
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}
		if( _viewlog ) Log.e( TAG, "listen end. " + getId() );
	}
}
