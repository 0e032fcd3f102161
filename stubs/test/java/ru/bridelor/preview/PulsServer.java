// Stand-in for the messenger's server, which can't be had here: one signed-in user, chats, messages,
// reaction notices and calls held in memory, served on loopback by MockWebServer with the routes that
// PulsBackgroundService calls. Every answer is computed from that state; each change is sent as one
// text message to every open /api/events socket.
package ru.bridelor.preview;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PulsServer implements AutoCloseable {
  private static final class Chat {
    final long id; final String name; final boolean muted, encrypted;
    final List<JSONObject> messages = new ArrayList<>();
    long readMark;
    Chat(long id, String name, boolean muted, boolean encrypted) { this.id = id; this.name = name; this.muted = muted; this.encrypted = encrypted; }
  }

  private final MockWebServer server = new MockWebServer();
  private final String cookie;
  private final long user;
  private final Map<Long, Chat> chats = new LinkedHashMap<>();
  private final List<JSONObject> notices = new ArrayList<>();
  private final Map<Long, JSONObject> calls = new LinkedHashMap<>();
  private final Set<WebSocket> sockets = new CopyOnWriteArraySet<>();
  private long lastMessage, lastNotice;
  private boolean expired, events = true;

  /** The session's cookie is the whole Cookie header value of the signed-in user. */
  PulsServer(String cookie, long user) throws IOException {
    this.cookie = cookie; this.user = user;
    server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) { return answer(request); }
    });
    server.start(InetAddress.getLoopbackAddress(), 0);
  }

  /** The base address: scheme, host and port, no trailing slash. */
  String url() { String url = server.url("/").toString(); return url.substring(0, url.length() - 1); }

  synchronized void chat(long id, String name, boolean muted, boolean encrypted) { chats.put(id, new Chat(id, name, muted, encrypted)); changed("chat"); }

  /** Adds a message; ids rise across all chats. */
  synchronized long message(long chat, long sender, String body) {
    chats.get(chat).messages.add(json("id", ++lastMessage, "sender", sender, "body", body));
    changed("message"); return lastMessage;
  }

  /** Marks the chat read for the user up to its newest message. */
  synchronized void read(long chat) { chats.get(chat).readMark = lastMessage; changed("read"); }

  synchronized long react(long chat, String actor, String emoji) {
    notices.add(json("id", ++lastNotice, "chat", chat, "actor", actor, "emoji", emoji));
    changed("reaction"); return lastNotice;
  }

  /** An incoming call, ringing, created now in epoch seconds. */
  synchronized void call(long id, String remoteName) {
    calls.put(id, json("id", id, "incoming", true, "status", "ringing", "remoteName", remoteName, "created", System.currentTimeMillis() / 1000));
    changed("call");
  }

  synchronized void hangUp(long id) { put(calls.get(id), "status", "ended"); changed("call"); }

  /** Ends the session: every request after it gets 401, and open sockets are closed. */
  synchronized void expire() { expired = true; closeSockets(); }

  /** While off, the events upgrade is refused and open sockets are closed. */
  synchronized void events(boolean on) { events = on; if(!on) closeSockets(); }

  @Override public void close() throws IOException { closeSockets(); server.shutdown(); }

  private synchronized MockResponse answer(RecordedRequest request) {
    if(expired || !cookie.equals(request.getHeader("Cookie"))) return new MockResponse().setResponseCode(401);
    switch(request.getRequestUrl().encodedPath()) {
      case "/api/events":
        if(!events) return new MockResponse().setResponseCode(503);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
          @Override public void onOpen(WebSocket socket, Response response) { sockets.add(socket); }
          @Override public void onClosing(WebSocket socket, int code, String reason) { sockets.remove(socket); socket.close(code, reason); }
          @Override public void onFailure(WebSocket socket, Throwable error, Response response) { sockets.remove(socket); }
        });
      case "/api/chats": {
        JSONArray list = new JSONArray();
        for(Chat c : chats.values()) {
          JSONObject chat = json("id", c.id, "name", c.name, "muted", c.muted, "encrypted", c.encrypted, "lastId", 0, "unread", 0);
          if(!c.messages.isEmpty()) {
            JSONObject last = c.messages.get(c.messages.size() - 1);
            put(chat, "lastId", last.optLong("id")); put(chat, "lastSender", last.optLong("sender")); put(chat, "lastBody", last.optString("body"));
          }
          int unread = 0;
          for(JSONObject m : c.messages) if(m.optLong("sender") != user && m.optLong("id") > c.readMark) unread++;
          list.put(put(chat, "unread", unread));
        }
        return ok(json("chats", list));
      }
      case "/api/reaction-notices": {
        long after = Long.parseLong(request.getRequestUrl().queryParameter("after"));
        JSONArray page = new JSONArray();
        for(JSONObject n : notices) if(n.optLong("id") > after && page.length() < 100) page.put(n);
        return ok(json("notices", page, "latest", lastNotice));
      }
      case "/api/calls": return ok(json("calls", new JSONArray(calls.values())));
      default: return new MockResponse().setResponseCode(404);
    }
  }

  private void changed(String what) { for(WebSocket socket : sockets) socket.send(json("type", what).toString()); }

  private void closeSockets() { for(WebSocket socket : sockets) socket.close(1001, "closed"); sockets.clear(); }

  private static MockResponse ok(JSONObject body) { return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString()); }

  private static JSONObject json(Object... pairs) {
    JSONObject o = new JSONObject();
    for(int i = 0; i < pairs.length; i += 2) put(o, (String)pairs[i], pairs[i + 1]);
    return o;
  }

  private static JSONObject put(JSONObject o, String key, Object value) {
    try { return o.put(key, value); } catch(JSONException e) { throw new IllegalArgumentException(e); }
  }
}
