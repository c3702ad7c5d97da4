/*
 * Background worker that drains the shared RecognitionController.pendingItems queue, posts each
 * chunk as a multipart form to ResourceCache.uris[14], and turns the JSON reply into a
 * PredictionResult for its ThreadManager. run polls the queue under its lock and sends one chunk
 * at a time. It reports results with notifyResult and error codes with notifyProgress, then ends
 * with onThreadDone. The static fields started, startTime, retryAllowed and firstGlobalKey are
 * shared by every instance and run never resets them. running and stage belong to each thread and
 * other threads can change them through their setters.
 */
package com.baidu;

import android.content.Context;
import android.os.Build;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;
import com.baidu.input.pub.SystemInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkerThread extends Thread {
   public static long startTime;
   public static boolean started;
   /**
    * Allows one re-queue of a failed request across all workers; run clears it after the first
    * retry.
    */
   public static boolean retryAllowed = true;
   private static String spareKey = null;
   private static String spareValue = null;
   public static volatile boolean stopRequested = false;
   /**
    * First global key sent; under adapt mode 3 only requests carrying this key include adapt_mode.
    */
   public static String firstGlobalKey;
   private ThreadManager manager;
   private volatile boolean running = false;
   private Context mContext;
   /**
    * Set to 1 while a request is in flight and 2 after it; setStage can write 3 from another
    * thread to end the loop.
    */
   private volatile int stage = 0;
   
   public WorkerThread(ThreadManager manager, Context context) {
      this.manager = manager;
      this.mContext = context;
   }

   // Passes ASCII through and converts every other character with the engine's lookup.
   private final String convertNonAscii(String text) {
      char[] chars = text.toCharArray();
      int length = chars.length;
      if(length > 0) {
         StringBuilder builder = new StringBuilder();

         for(int i = 0; i < length; ++i) {
            // The test is chars[i] > 0, so NUL also goes through the engine lookup, and an empty
            // string is returned unchanged.
            if(chars[i] > 0 && chars[i] < 128) {
               builder.append(chars[i]);
            } else {
               builder.append(AppState.imeEngine.PlFindFT(String.valueOf(chars[i])));
            }
         }

         text = builder.toString();
      }

      return text;
   }

   private String request(int idx, byte[] data, int length, String globalKey) {
      return this.postMultipart(ResourceCache.uris[14], data, length, idx, globalKey);
   }

   // Returns the response body, "" when the request fails, or null when closing fails.
   private String postMultipart(String url, byte[] data, int length, int idx, String globalKey) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      ConfiguredHttpClient client = null;
      BufferedReader reader = null;
      String response;

      try {
         StringBuilder builder = new StringBuilder();
         this.appendFormFields(builder, idx, globalKey);
         // The content part is written as text headers followed by the raw bytes, so the binary
         // data never passes through a String.
         if(data != null && length > 0) {
            builder.append("--").append("****************fD4fH3gL0hK7aI6").append("\r\n");
            builder.append("Content-Disposition: form-data; name=\"content\"").append("\r\n");
            builder.append("\r\n");
            stream.write(builder.toString().getBytes());
            stream.write(data, 0, length);
            stream.write("\r\n".toString().getBytes());
         } else {
            // Without content (the empty last chunk) the form fields go alone.
            stream.write(builder.toString().getBytes());
         }

         // The closing boundary ends the body in both branches.
         stream.write("--****************fD4fH3gL0hK7aI6--\r\n".getBytes());
         ByteArrayEntity entity = new ByteArrayEntity(stream.toByteArray());
         entity.setContentType("multipart/form-data; boundary=****************fD4fH3gL0hK7aI6");
         client = this.createHttpClient();
         HttpPost post = new HttpPost(url);
         post.setEntity(entity);
         reader = new BufferedReader(new InputStreamReader(client.execute(post).getEntity().getContent()));
         StringBuilder body = new StringBuilder();

         String line;
         // Each reply line is rejoined with CRLF, so an empty reply body gives "" and run treats
         // it like a failed request.
         while((line = reader.readLine()) != null) {
            body.append(line + "\r\n");
         }

         response = body.toString();
      } catch (Exception e) {
         response = "";
      } finally {
         if(client != null) {
            client.close();
         }

         try {
            if(stream != null) {
               stream.close();
            }

            if(reader != null) {
               reader.close();
            }
         } catch (Exception e) {
            // A return in finally replaces the value from the try, so a failed close yields null
            // even after the body was read.
            return null;
         }
      }

      return response;
   }

   /**
    * Copies bytes 12 to 15 of the serial number into result.key; for example, a 20-byte sn gives
    * its 13th to 16th bytes. An empty sn, which optString returns when sn is absent, throws at the
    * first index and leaves key unchanged.
    */
   private static void fillSnSuffix(PredictionResult result, String sn) {
      if(sn != null) {
         byte[] bytes = sn.getBytes();

         try {
            byte[] suffix = new byte[]{bytes[12], bytes[13], bytes[14], bytes[15]};
            result.key = new String(suffix);
         } catch (Exception e) {
            // a serial number shorter than 16 bytes has no suffix
         }
      }

   }

   /**
    * Writes each field as a boundary line, a Content-Disposition header, a blank line and the
    * value, in a fixed order. The optional adapt_mode, platform and statistic fields are added
    * when their conditions hold.
    */
   private void appendFormFields(StringBuilder builder, int idx, String globalKey) {
      builder.append("--").append("****************fD4fH3gL0hK7aI6").append("\r\n");
      builder.append("Content-Disposition: form-data; name=\"").append("identity").append("\"").append("\r\n");
      builder.append("\r\n");
      builder.append(AppState.identity).append("\r\n");
      builder.append("--").append("****************fD4fH3gL0hK7aI6").append("\r\n");
      builder.append("Content-Disposition: form-data; name=\"").append("idx").append("\"").append("\r\n");
      builder.append("\r\n");
      builder.append(idx).append("\r\n");
      builder.append("--").append("****************fD4fH3gL0hK7aI6").append("\r\n");
      builder.append("Content-Disposition: form-data; name=\"").append("product").append("\"").append("\r\n");
      builder.append("\r\n");
      builder.append(NetworkWorker.productName).append("\r\n");
      builder.append("--").append("****************fD4fH3gL0hK7aI6").append("\r\n");
      builder.append("Content-Disposition: form-data; name=\"").append("global_key").append("\"").append("\r\n");
      builder.append("\r\n");
      builder.append(globalKey).append("\r\n");
      builder.append("--").append("****************fD4fH3gL0hK7aI6").append("\r\n");
      builder.append("Content-Disposition: form-data; name=\"").append("encode").append("\"").append("\r\n");
      builder.append("\r\n");
      builder.append("utf-8").append("\r\n");
      builder.append("--").append("****************fD4fH3gL0hK7aI6").append("\r\n");
      builder.append("Content-Disposition: form-data; name=\"").append("return_type").append("\"").append("\r\n");
      builder.append("\r\n");
      builder.append("json").append("\r\n");
      // adapt_mode is sent whenever ziShiYing is non-zero, except that mode 3 sends it only with
      // the first global key ever seen; the first such call stores that key in the static
      // firstGlobalKey.
      if(ImeSettings.ziShiYing != 0) {
         boolean sendAdaptMode = true;
         if(ImeSettings.ziShiYing == 3) {
            if(firstGlobalKey == null) {
               firstGlobalKey = globalKey;
            }

            if(globalKey.equals(firstGlobalKey)) {
               sendAdaptMode = true;
            } else {
               sendAdaptMode = false;
            }
         }

         if(sendAdaptMode) {
            builder.append("--").append("****************fD4fH3gL0hK7aI6").append("\r\n");
            builder.append("Content-Disposition: form-data; name=\"").append("adapt_mode").append("\"").append("\r\n");
            builder.append("\r\n");
            builder.append(ImeSettings.ziShiYing).append("\r\n");
         }
      }

      builder.append("--").append("****************fD4fH3gL0hK7aI6").append("\r\n");
      builder.append("Content-Disposition: form-data; name=\"").append("version").append("\"").append("\r\n");
      builder.append("\r\n");
      builder.append(AppState.versionName).append("\r\n");
      builder.append("--").append("****************fD4fH3gL0hK7aI6").append("\r\n");
      builder.append("Content-Disposition: form-data; name=\"").append("protocol").append("\"").append("\r\n");
      builder.append("\r\n");
      builder.append(101).append("\r\n");
      // platform is sent as Android&<URL-encoded deviceParams[3]>&<release>&<SDK level>; both it
      // and statistic are sent only when deviceParams is available.
      if(SystemInfo.deviceParams != null) {
         try {
            builder.append("--").append("****************fD4fH3gL0hK7aI6").append("\r\n");
            builder.append("Content-Disposition: form-data; name=\"").append("platform").append("\"").append("\r\n");
            builder.append("\r\n");
            builder.append("Android");
            builder.append("&");
            builder.append(URLEncoder.encode(SystemInfo.deviceParams[3], "UTF-8"));
            builder.append("&");
            builder.append(Build.VERSION.RELEASE);
            builder.append("&");
            builder.append(Build.VERSION.SDK_INT);
            builder.append("\r\n");
         } catch (UnsupportedEncodingException e) {
            ;
         }

         try {
            builder.append("--").append("****************fD4fH3gL0hK7aI6").append("\r\n");
            builder.append("Content-Disposition: form-data; name=\"").append("statistic").append("\"").append("\r\n");
            builder.append("\r\n");
            builder.append(URLEncoder.encode(SystemInfo.deviceParams[2], "UTF-8")).append("\r\n");
         } catch (UnsupportedEncodingException e) {
            ;
         }
      }

   }

   private void markVoiceUsed() {
      // Sets a flag in settings byte 1804: bit 2 when cantoneseVoice is on, otherwise bit 1, and
      // writes only when that bit is not already set.
      byte flags = AppState.settings.getByte(1804);
      if(ImeSettings.cantoneseVoice) {
         if((flags & 2) == 0) {
            AppState.settings.setByte(1804, (byte)(flags | 2));
         }
      } else if((flags & 1) == 0) {
         AppState.settings.setByte(1804, (byte)(flags | 1));
      }
   }

   private ConfiguredHttpClient createHttpClient() {
      ConfiguredHttpClient client = new ConfiguredHttpClient(this.mContext, null);
      // The limits are 30 s to connect and 40 s between reads; a timeout surfaces as an exception,
      // which postMultipart turns into "".
      HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
      HttpConnectionParams.setSoTimeout(client.getParams(), 40000);
      return client;
   }

   public void setRunning(boolean running) {
      this.running = running;
   }

   /**
    * Reads only the first element of idxs: its result object supplies the error code, index and
    * input, and its content array supplies candidate word lists. Example: content
    * [[{"a":0.9},{"b":0.1}],[{"c":0.8}]] gives two word lists and text "ac", because only the
    * first entry of each group adds to text. A reply without idxs leaves text null, and malformed
    * JSON sets errorCode -16.
    */
   public PredictionResult parseResult(String json) {
      PredictionResult result = new PredictionResult();

      try {
         JSONObject object = new JSONObject(json);
         if(object.has("idxs")) {
            result.sn = object.optString("sn");
            fillSnSuffix(result, result.sn);
            RecognitionController.saveVoice(object.optString("vtln"));
            JSONArray idxs = object.optJSONArray("idxs");
            if(idxs != null) {
               JSONObject first = idxs.optJSONObject(0);
               JSONObject status = first.optJSONObject("result");
               if(status != null) {
                  result.errorCode = status.optInt("err_no");
                  result.index = status.optInt("idx");
                  result.input = status.optString("corpus_no");
               }

               JSONArray content = first.optJSONArray("content");
               if(content != null) {
                  result.wordLists = new ArrayList();
                  StringBuilder text = new StringBuilder();

                  for(int i = 0; i < content.length(); ++i) {
                     JSONArray group = content.optJSONArray(i);
                     if(group != null) {
                        ArrayList words = new ArrayList();

                        for(int j = 0; j < group.length(); ++j) {
                           JSONObject entry = group.optJSONObject(j);
                           ScoredWord word = new ScoredWord();
                           Iterator<String> keys = entry.keys();

                           while(keys.hasNext()) {
                              word.word = keys.next();
                              // With big5 on, non-ASCII characters of the candidate are converted
                              // through the engine before the word is stored.
                              if(ImeSettings.big5) {
                                 word.word = this.convertNonAscii(word.word);
                              }

                              word.score = entry.optDouble(word.word);
                              words.add(word);
                              if(j == 0) {
                                 text.append(word.word);
                              }
                           }
                        }

                        result.wordLists.add(words);
                     }
                  }

                  result.text = text.toString();
               }
            }
         }
      } catch (JSONException e) {
         result.errorCode = -16;
      }

      return result;
   }

   public void setStage(int stage) {
      this.stage = stage;
   }

   public int getStage() {
      return this.stage;
   }

   public boolean isRunning() {
      return this.running;
   }

   @Override
   public void run() {
      this.running = true;
      stopRequested = false;
      long firstTaken = 0L;

      while(this.running) {
         ChunkData chunk = null;
         synchronized(RecognitionController.pendingItems) {
            List items = RecognitionController.pendingItems;
            if(items.size() > 0) {
               firstTaken = firstTaken == 0L ? System.currentTimeMillis() : firstTaken;
               chunk = (ChunkData)items.remove(0);
               // startTime marks the first chunk taken by any worker, since started is static and
               // run never clears it.
               if(!started) {
                  started = true;
                  startTime = System.currentTimeMillis();
               }
            }
         }

         // A chunk with no bytes is dropped without a request, unless it is the last (idx < 0),
         // whose request asks for the result. An empty queue is polled every 35 ms.
         if(chunk == null || chunk.len <= 0 && chunk.idx > 0 || !this.running) {
            try {
               sleep(35L);
            } catch (InterruptedException e) {
               ;
            }
            continue;
         }

         // Writing 1 here overwrites any earlier setStage(3), so only a 3 written while the
         // request runs stops the loop.
         this.stage = 1;
         String response = this.request(chunk.idx, chunk.buffer, chunk.len, chunk.label);
         // null comes from a failed close in postMultipart and is reported as -12.
         if(response == null) {
            this.manager.notifyProgress(this, -12);
         } else if(!response.equals("EOFException")) {
            if(response.equals("")) {
               // a failed request is queued again once
               if(retryAllowed) {
                  synchronized(RecognitionController.pendingItems) {
                     RecognitionController.pendingItems.add(chunk);
                  }
                  retryAllowed = false;
               } else {
                  this.manager.notifyProgress(this, -12);
               }
            } else {
               PredictionResult result = this.parseResult(response);
               if(result != null) {
                  // A result with text is delivered. Otherwise a non-zero error code is reported
                  // as it is, and index -1 with no error is reported as -5. A result with none of
                  // these reports nothing.
                  if(result.text != null) {
                     this.manager.notifyResult(result);
                     this.markVoiceUsed();
                  } else if(result.errorCode != 0) {
                     this.manager.notifyProgress(this, result.errorCode);
                  } else if(result.index == -1) {
                     this.manager.notifyProgress(this, -5);
                  }
               }
            }
         }

         if(this.stage == 3) {
            break;
         }

         this.stage = 2;
      }

      System.currentTimeMillis();
      // running is cleared before onThreadDone so the manager sees this thread as stopped.
      this.running = false;
      this.manager.onThreadDone(this);
   }
}
