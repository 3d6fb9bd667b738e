package com.pelverel.lagubaliunited;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on 127.0.0.1 (a free port) for one test: it answers each path it is told to. */
class LocalServer {
	private final HttpServer server;
	private final java.util.concurrent.ExecutorService threads = java.util.concurrent.Executors.newCachedThreadPool();
	/** Requests come in, and answered, so far. */
	final AtomicInteger asked = new AtomicInteger();
	final AtomicInteger hits = new AtomicInteger();

	LocalServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.setExecutor(threads);
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Answers a path with a status and body, after the gate opens when one is given. */
	void serve(String path, int status, byte[] body, CountDownLatch gate) {
		server.createContext(path, exchange -> {
			asked.incrementAndGet();
			try {
				if (gate != null) {
					gate.await(10, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			hits.incrementAndGet();
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	void serve(String path, int status, String body) {
		serve(path, status, body.getBytes(java.nio.charset.StandardCharsets.UTF_8), null);
	}

	void stop() {
		server.stop(0);
		threads.shutdownNow();
	}
}
