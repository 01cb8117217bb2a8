/*
 * Manages one Bluetooth receipt printer for an Android activity. The user picks a paired or
 * BLE-scanned device, which is saved in shared preferences with a CLASSIC or BLE mode, and
 * printBytes later sends raw bytes to that device. Connecting, writing and disconnecting all run
 * on one single-thread executor, so these steps never overlap, while dialogs and result callbacks
 * run on the main thread through a Handler. A connection opens on the first print and is reused
 * while the saved address and mode match activeAddress and activeMode. GATT callbacks pass their
 * results to the waiting executor thread through CountDownLatch fields and volatile flags.
 */
package com.evlelin.pos;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BluetoothPrinterManager {
  /**
   * Serial port service UUID used to open RFCOMM sockets in CLASSIC mode.
   */
  private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  /**
   * findWriter checks these services in this order, then falls back to any discovered service that
   * has a writable characteristic.
   */
  private static final String[] SERVICE_PRIORITY = {
    "000018f0-0000-1000-8000-00805f9b34fb",
    "0000ffe0-0000-1000-8000-00805f9b34fb",
    "0000ff00-0000-1000-8000-00805f9b34fb",
    "0000fff0-0000-1000-8000-00805f9b34fb",
    "0000ae30-0000-1000-8000-00805f9b34fb"
  };

  private final Activity activity;
  private final SharedPreferences prefs;
  private final BluetoothAdapter adapter;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single worker keeps connect, write and disconnect strictly sequential, so only one
   * connection attempt or print is active at a time.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * These fields are volatile because the executor thread, GATT binder callbacks and status() on
   * the caller thread all read or write them.
   */
  private volatile BluetoothSocket socket;
  private volatile BluetoothGatt gatt;
  private volatile BluetoothGattCharacteristic writer;
  /**
   * Released once per connect attempt, by a failed connection, by discovery that cannot start, or
   * by onServicesDiscovered.
   */
  private volatile CountDownLatch connectionLatch;
  /**
   * Exists only during acknowledged chunk writes; onCharacteristicWrite or a disconnect releases
   * it.
   */
  private volatile CountDownLatch packetLatch;
  private volatile int packetStatus;
  private volatile boolean bleReady = false;
  private volatile boolean closed = false;
  /**
   * Describe the live link and are empty when there is none, which makes status report
   * disconnected and makes ensure* reconnect.
   */
  private volatile String activeAddress = "", activeMode = "";

  public interface Selected { void onSelected(String address, String name, String mode); }
  public interface PrintResult { void onComplete(String errorMessage); }
  public interface Failed { void onError(String message); }

  public BluetoothPrinterManager(Activity activity) {
    this.activity = activity;
    // The preference file holds the keys address, name and mode for the chosen printer.
    prefs = activity.getSharedPreferences("serein_printer", Activity.MODE_PRIVATE);
    BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
    // Null when the device has no Bluetooth service; chooseDevice, scanBle and printBytes check
    // for this before using the adapter.
    adapter = manager == null ? null : manager.getAdapter();
  }

  public String printerName() { return prefs.getString("name", "Printer Bluetooth"); }

  /**
   * connected is true only when the saved address is the one actually linked and that link is up:
   * bleReady in BLE mode, an open socket otherwise. After forget the address is empty, so both
   * selected and connected are false. A JSON failure is swallowed and a partly filled object is
   * returned.
   */
  public JSONObject status() {
    JSONObject j = new JSONObject();
    try {
      String address = prefs.getString("address", "");
      j.put("type", "state");
      j.put("name", printerNameIfSaved());
      j.put("mode", prefs.getString("mode", ""));
      BluetoothSocket s = socket;
      boolean connected = !address.isEmpty() && address.equals(activeAddress) && ("BLE".equals(activeMode) ? bleReady : s != null && s.isConnected());
      j.put("selected", !address.isEmpty());
      j.put("connected", connected);
    } catch (Exception ignored) {}
    return j;
  }

  /**
   * Returns an empty name when no printer is saved, so status never shows the default label for a
   * missing printer.
   */
  private String printerNameIfSaved() { return prefs.getString("address", "").isEmpty() ? "" : printerName(); }

  /**
   * The preferences are cleared at once, but the disconnect is queued behind any print already
   * running on the executor.
   */
  public void forget() {
    prefs.edit().remove("address").remove("name").remove("mode").apply();
    io.execute(this::disconnectInternal);
  }

  /**
   * The adapter checks report through failed synchronously. The first option opens the paired list
   * and the second starts a BLE scan.
   */
  public void chooseDevice(Selected done, Failed failed) {
    if (adapter == null) { failed.onError("Tablet tidak menyediakan Bluetooth."); return; }
    if (!adapter.isEnabled()) { failed.onError("Aktifkan Bluetooth tablet terlebih dahulu."); return; }
    String[] options = {"Perangkat Bluetooth yang sudah dipasangkan", "Cari printer Bluetooth BLE di sekitar"};
    new AlertDialog.Builder(activity)
      .setTitle("Pilih printer struk")
      .setItems(options, (d, choice) -> { if (choice == 0) pairedChooser(done, failed); else scanBle(done, failed); })
      .setNegativeButton("Batal", (d, w) -> failed.onError("Pemilihan printer dibatalkan."))
      .show();
  }

  /**
   * Bonded devices are sorted case-insensitively by display name, and each label is the name plus
   * the address. After a device is picked, a second dialog sets the transport: item 0 means
   * CLASSIC and item 1 means BLE. A SecurityException from a missing permission is reported
   * through failed.
   */
  private void pairedChooser(Selected done, Failed failed) {
    try {
      Set<BluetoothDevice> set = adapter.getBondedDevices();
      if (set == null || set.isEmpty()) { failed.onError("Belum ada printer yang dipasangkan. Pair printer melalui Pengaturan Bluetooth Android atau gunakan Cari BLE."); return; }
      ArrayList<BluetoothDevice> devices = new ArrayList<>(set);
      Collections.sort(devices, (a, b) -> safeName(a).compareToIgnoreCase(safeName(b)));
      String[] labels = new String[devices.size()];
      for (int i = 0; i < devices.size(); i++) labels[i] = safeName(devices.get(i)) + "\n" + devices.get(i).getAddress();
      new AlertDialog.Builder(activity).setTitle("Printer yang dipasangkan")
        .setItems(labels, (d, i) -> {
          BluetoothDevice selected = devices.get(i);
          new AlertDialog.Builder(activity).setTitle("Pilih jenis koneksi")
            .setItems(new String[]{"Bluetooth Classic (SPP)", "Bluetooth BLE (GATT)"}, (dd, mode) -> saveSelection(selected, mode == 0 ? "CLASSIC" : "BLE", done))
            .setNegativeButton("Batal", (dd, w) -> failed.onError("Pemilihan dibatalkan.")).show();
        }).setNegativeButton("Batal", (d, w) -> failed.onError("Pemilihan dibatalkan.")).show();
    } catch (SecurityException e) { failed.onError("Izin Bluetooth belum tersedia."); }
  }

  /**
   * Scans for 7 seconds. Results are keyed by address, so repeated advertisements from one device
   * overwrite its entry instead of adding another. The one-element finished array is shared by the
   * lambdas, so exactly one of cancel, scan failure, start failure or timeout ends the scan.
   */
  private void scanBle(Selected done, Failed failed) {
    if (adapter == null || !adapter.isEnabled()) { failed.onError("Bluetooth belum diaktifkan."); return; }
    BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
    if (scanner == null) { failed.onError("Bluetooth BLE tidak tersedia."); return; }
    Map<String, BluetoothDevice> devices = new ConcurrentHashMap<>();
    Map<String, String> labels = new ConcurrentHashMap<>();
    boolean[] finished = { false };
    AlertDialog[] progressRef = { null };
    ScanCallback callback = new ScanCallback() {
      @Override public void onScanResult(int type, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        if (device == null) return;
        String name = "";
        // The advertised name is preferred, and the device's own name or the fallback label is
        // used only when the advertisement carries none.
        if (result.getScanRecord() != null && result.getScanRecord().getDeviceName() != null) name = result.getScanRecord().getDeviceName();
        if (name.isEmpty()) name = safeName(device);
        devices.put(device.getAddress(), device);
        labels.put(device.getAddress(), name);
      }
      @Override public void onScanFailed(int errorCode) {
        // Posted to the main thread, so the finished flag and the dialog are only touched there,
        // the same thread that runs the cancel and timeout handlers.
        main.post(() -> { if (!finished[0]) { finished[0] = true; try { scanner.stopScan(this); } catch (Exception ignored) {} if (progressRef[0] != null) progressRef[0].dismiss(); failed.onError("Pencarian BLE gagal (kode " + errorCode + ")."); }});
      }
    };
    AlertDialog progress = new AlertDialog.Builder(activity).setTitle("Mencari printer BLE...")
      .setMessage("Pastikan printer menyala dan berada dekat tablet. Pencarian sekitar 7 detik.")
      .setNegativeButton("Batal", (d, w) -> { finished[0] = true; try { scanner.stopScan(callback); } catch (Exception ignored) {} failed.onError("Pencarian printer dibatalkan."); })
      .create();
    progressRef[0] = progress;
    progress.show();
    try { scanner.startScan(callback); } catch (Exception e) { finished[0] = true; progress.dismiss(); failed.onError("Tidak dapat memulai pemindaian BLE: " + e.getMessage()); return; }
    // Timeout path: stops the scan and, if any device was seen, shows the sorted list.
    main.postDelayed(() -> {
      if (finished[0]) return;
      finished[0] = true;
      try { scanner.stopScan(callback); } catch (Exception ignored) {}
      progress.dismiss();
      if (devices.isEmpty()) { failed.onError("Tidak ada printer BLE ditemukan. Dekatkan printer atau pilih Bluetooth Classic jika sudah dipasangkan."); return; }
      ArrayList<String> addresses = new ArrayList<>(devices.keySet());
      // Devices whose names look like printers are listed first
      Collections.sort(addresses, (a, b) -> {
        String na = labels.get(a), nb = labels.get(b);
        // Names containing any of these words, ignoring case, come first, and each group is then
        // ordered alphabetically.
        boolean pa = na.toLowerCase().matches(".*(cashcow|mpt|printer|thermal|pos).*"), pb = nb.toLowerCase().matches(".*(cashcow|mpt|printer|thermal|pos).*");
        if (pa != pb) return pa ? -1 : 1; return na.compareToIgnoreCase(nb);
      });
      // At most 40 entries are offered. Index i in choices maps back to the device through
      // addresses.get(i).
      String[] choices = new String[Math.min(40, addresses.size())];
      for (int i = 0; i < choices.length; i++) choices[i] = labels.get(addresses.get(i)) + "\n" + addresses.get(i);
      new AlertDialog.Builder(activity).setTitle("Pilih perangkat BLE")
        .setItems(choices, (d, i) -> saveSelection(devices.get(addresses.get(i)), "BLE", done))
        .setNegativeButton("Batal", (d, w) -> failed.onError("Pemilihan dibatalkan.")).show();
    }, 7000);
  }

  /**
   * Falls back to a fixed label when the name is null or blank, or when reading it is refused for
   * lack of permission.
   */
  private String safeName(BluetoothDevice device) { try { String n = device.getName(); return n == null || n.trim().isEmpty() ? "Perangkat Bluetooth" : n; } catch (SecurityException e) { return "Perangkat Bluetooth"; } }

  /**
   * Saving queues a disconnect, so the next print connects fresh to the new device in its new
   * mode. done runs immediately, before that disconnect finishes.
   */
  private void saveSelection(BluetoothDevice device, String mode, Selected done) {
    String name = safeName(device), address = device.getAddress();
    prefs.edit().putString("address", address).putString("name", name).putString("mode", mode).apply();
    io.execute(this::disconnectInternal);
    done.onSelected(address, name, mode);
  }

  /**
   * Closed state, null or empty data, and data over 100000 bytes are rejected synchronously.
   * Otherwise the worker reads the saved printer, connects if needed and sends the data. The
   * result is posted to the main thread with null on success or an error message.
   */
  public void printBytes(byte[] data, PrintResult result) {
    if (closed) { result.onComplete("Aplikasi sedang ditutup."); return; }
    if (data == null || data.length == 0 || data.length > 100000) { result.onComplete("Ukuran struk tidak valid."); return; }
    io.execute(() -> {
      String error = null;
      try {
        String address = prefs.getString("address", "");
        String mode = prefs.getString("mode", "");
        if (address.isEmpty() || mode.isEmpty()) throw new IOException("Printer belum dipilih. Buka Pengaturan → Printer Struk → Hubungkan / Ganti Printer.");
        if (adapter == null || !adapter.isEnabled()) throw new IOException("Bluetooth tablet belum diaktifkan.");
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if ("BLE".equals(mode)) { ensureBleConnected(device, address); writeBle(data); }
        else if ("CLASSIC".equals(mode)) { ensureClassicConnected(device, address); socket.getOutputStream().write(data); socket.getOutputStream().flush(); }
        else throw new IOException("Mode koneksi tidak dikenal.");
      } catch (Exception e) {
        // Exceptions without a message fall back to the class simple name, so callers always get a
        // non-null string on failure.
        error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        // Any failure drops the connection, so the next print starts from a clean reconnect.
        disconnectInternal();
      }
      String finalError = error;
      main.post(() -> result.onComplete(finalError));
    });
  }

  /**
   * Reuses a connected socket for the same address in CLASSIC mode. Otherwise it tears down and
   * tries a secure RFCOMM connect, then one insecure attempt if that throws IOException. A failure
   * on the second attempt propagates to printBytes.
   */
  private void ensureClassicConnected(BluetoothDevice device, String address) throws Exception {
    if (socket != null && socket.isConnected() && address.equals(activeAddress) && "CLASSIC".equals(activeMode)) return;
    disconnectInternal();
    try { socket = device.createRfcommSocketToServiceRecord(SPP_UUID); socket.connect(); }
    catch (IOException ignored) {
      try { if (socket != null) socket.close(); } catch (IOException ignored2) {}
      socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID); socket.connect();
    }
    activeAddress = address; activeMode = "CLASSIC";
  }

  /**
   * Succeeds only if, within 20 seconds, the latch is released with bleReady set and a writable
   * characteristic found. A timeout or a null handle throws, and printBytes catches it and
   * disconnects.
   */
  private void ensureBleConnected(BluetoothDevice device, String address) throws Exception {
    if (gatt != null && bleReady && writer != null && address.equals(activeAddress) && "BLE".equals(activeMode)) return;
    disconnectInternal();
    // A fresh latch is created before connectGatt, so callbacks that arrive before it returns can
    // still release it.
    writer = null; bleReady = false; connectionLatch = new CountDownLatch(1);
    gatt = device.connectGatt(activity, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    if (gatt == null || !connectionLatch.await(20, TimeUnit.SECONDS) || !bleReady || writer == null)
      throw new IOException("Printer BLE gagal terhubung atau layanan GATT cetak tidak tersedia (18F0/FFE0/FF00/FFF0/AE30). Coba mode Classic jika printer mendukung.");
    activeAddress = address; activeMode = "BLE";
  }

  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      // Callbacks from a GATT handle that has already been replaced or closed are ignored, so a
      // stale connection cannot release the latches of a newer one. A callback that arrives while
      // a connect waits, before connectGatt has returned its handle, adopts that handle.
      CountDownLatch pending = connectionLatch;
      if (gatt == null && pending != null && pending.getCount() > 0) gatt = g;
      if (g != gatt) return;
      // On success, discovery starts, and onServicesDiscovered releases the latch later. If
      // discovery cannot start, the latch is released at once and the wait fails on bleReady.
      if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
        if (!g.discoverServices()) { bleReady = false; CountDownLatch l = connectionLatch; if (l != null) l.countDown(); }
      } else { bleReady = false; CountDownLatch l = connectionLatch; if (l != null) l.countDown(); CountDownLatch w = packetLatch; if (w != null) w.countDown(); }
    }
    @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
      if (g != gatt) return;
      // bleReady becomes true only when a writable characteristic was found, which is what
      // ensureBleConnected checks after the wait.
      if (status == BluetoothGatt.GATT_SUCCESS) { writer = findWriter(g); bleReady = writer != null; } else bleReady = false;
      CountDownLatch l = connectionLatch; if (l != null) l.countDown();
    }
    @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      // The status is stored before the latch is released, so writeBle reads it after await
      // returns.
      if (g != gatt) return; packetStatus = status; CountDownLatch w = packetLatch; if (w != null) w.countDown();
    }
  };

  /**
   * Checks the priority services in array order and returns the first writable characteristic. If
   * none matches, it takes the first writable one from the discovered services in their own order.
   * A null result makes the connect fail.
   */
  private BluetoothGattCharacteristic findWriter(BluetoothGatt g) {
    List<BluetoothGattService> services = g.getServices();
    for (String priorityUuid : SERVICE_PRIORITY) {
      UUID target = UUID.fromString(priorityUuid);
      for (BluetoothGattService service : services) if (target.equals(service.getUuid())) { BluetoothGattCharacteristic c = writableCharacteristic(service); if (c != null) return c; }
    }
    for (BluetoothGattService service : services) { BluetoothGattCharacteristic c = writableCharacteristic(service); if (c != null) return c; }
    return null;
  }

  /**
   * Returns the first characteristic in service order that allows either kind of write.
   */
  private BluetoothGattCharacteristic writableCharacteristic(BluetoothGattService service) {
    for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
      int p = c.getProperties();
      if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 || (p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) return c;
    }
    return null;
  }

  /**
   * Sends data in 20-byte chunks, for example 45 bytes as 20, 20 and 5. A characteristic that
   * supports write-without-response is written unacknowledged with a 10 ms gap. Otherwise each
   * chunk waits up to 6 seconds for its write callback.
   */
  private void writeBle(byte[] data) throws Exception {
    BluetoothGatt g = gatt; BluetoothGattCharacteristic c = writer;
    if (!bleReady || g == null || c == null) throw new IOException("Printer BLE terputus sebelum mencetak.");
    int properties = c.getProperties();
    boolean withResponse = (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0;
    int chunkSize = 20, type = withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    for (int offset = 0; offset < data.length; offset += chunkSize) {
      if (!bleReady) throw new IOException("Koneksi printer BLE terputus saat proses cetak.");
      int length = Math.min(chunkSize, data.length - offset); byte[] part = new byte[length]; System.arraycopy(data, offset, part, 0, length);
      // packetStatus is reset to failure before each chunk, so a latch released by a disconnect
      // still counts as a failed packet.
      boolean queued = false; int attempts = 0; packetStatus = BluetoothGatt.GATT_FAILURE; packetLatch = withResponse ? new CountDownLatch(1) : null;
      // Retry while the GATT write queue is busy
      while (!queued && attempts < 8) {
        // On API 33 and later the call returns a status code. Older APIs set the value and write
        // type on the characteristic and return a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) queued = g.writeCharacteristic(c, part, type) == BluetoothGatt.GATT_SUCCESS;
        else { c.setWriteType(type); c.setValue(part); queued = g.writeCharacteristic(c); }
        // Up to 8 attempts with 24 ms between them, and no pause after the last attempt.
        if (!queued) { attempts++; if (attempts < 8) Thread.sleep(24); }
      }
      if (!queued) throw new IOException("Bluetooth GATT sibuk saat mengirim struk.");
      if (withResponse) {
        if (!packetLatch.await(6, TimeUnit.SECONDS)) throw new IOException("Printer BLE tidak menjawab paket cetak. Periksa struk sebelum mencoba lagi.");
        if (packetStatus != BluetoothGatt.GATT_SUCCESS) throw new IOException("GATT gagal mengirim paket (status " + packetStatus + ").");
      } else Thread.sleep(10);
    }
    packetLatch = null;
  }

  /**
   * Closes the socket and the GATT handle and clears all connection state. gatt is nulled before
   * close, so later callbacks from the closed handle no longer match it.
   */
  private void disconnectInternal() {
    bleReady = false; writer = null;
    if (socket != null) { try { socket.close(); } catch (IOException ignored) {} }
    socket = null;
    BluetoothGatt g = gatt; gatt = null;
    if (g != null) { try { g.disconnect(); } catch (Exception ignored) {} try { g.close(); } catch (Exception ignored) {} }
    activeAddress = ""; activeMode = "";
  }

  /**
   * New prints fail immediately. The disconnect is queued before shutdown, so it still runs after
   * any queued work.
   */
  public void close() { closed = true; io.execute(this::disconnectInternal); io.shutdown(); }
}
