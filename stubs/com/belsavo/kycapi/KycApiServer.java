// Stand-in for the KYC API server (the real one can't be had). Serves
// POST /insert-aadhar-attendence-details/<token> on a port of this machine: checks the token and the
// record's four parts, appends each record as one JSON line to a file and answers
// {"success":"true","message":…} or {"success":"false","error":…}.
// Start: java -cp <class path> com.belsavo.kycapi.KycApiServer <port> <token> <records file>
package com.belsavo.kycapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class KycApiServer {
    private static final String PATH = "/insert-aadhar-attendence-details/";
    private static final String[] PARTS = {"starting", "aadhaarinfo", "liveface", "matching"};

    private final HttpServer server;
    private final String token;
    private final File records;
    private int stored;

    public KycApiServer(int port, String token, File records) throws IOException {
        this.token = token;
        this.records = records;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        if (!exchange.getRequestURI().getPath().equals(PATH + token)) {
            answer = reply("false", "error", "Invalid API token");
        } else {
            answer = answerRecord(body);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answerRecord(String body) throws IOException {
        JSONObject record;
        try {
            record = new JSONObject(body);
        } catch (JSONException e) {
            return reply("false", "error", "Body is not JSON");
        }
        for (String part : PARTS) {
            if (record.optJSONObject(part) == null) return reply("false", "error", "Missing part: " + part);
        }
        int number = store(record);
        String name = record.optJSONObject("aadhaarinfo").optString("name");
        return reply("true", "message", "KYC of " + name + " saved as record " + number);
    }

    private static String reply(String success, String key, String text) {
        try {
            return new JSONObject().put("success", success).put(key, text).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private synchronized int store(JSONObject record) throws IOException {
        try (FileOutputStream out = new FileOutputStream(records, true)) {
            out.write((record + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return ++stored;
    }

    public static void main(String[] args) throws IOException {
        KycApiServer server = new KycApiServer(Integer.parseInt(args[0]), args[1], new File(args[2]));
        System.out.println("KYC API stand-in: http://127.0.0.1:" + server.getPort() + PATH + args[1]
                + " storing records in " + args[2]);
    }
}
