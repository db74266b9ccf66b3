/*
 * Opens a printer port over the network, Bluetooth or USB, then identifies the printer on it. Each
 * public connect method checks its address or device and picks a target when none is given. It
 * then calls openDevice, which retries until link is set, and runs initPrinter. For the interface
 * type chosen at construction, initPrinter reads a model name, or flushes and checks status, or
 * runs identifyPrinter to fill modelName, modelCode, modelFamily and protocolId. Network connects
 * first poll the printer through scanWithRetry and record the answering scan code in connectMode.
 * readDeviceClass is a separate static query of a network device's class.
 */
package com.norvazo.csjposlib.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.norvazo.csjposlib.Inf;
import com.norvazo.csjposlib.barcode.ByteBuilder;
import com.norvazo.csjposlib.device.ConnectionManager;
import com.norvazo.csjposlib.device.Device;
import com.norvazo.csjposlib.device.PortConnection;
import com.norvazo.csjposlib.device.PortIoException;
import com.norvazo.csjposlib.discovery.DeviceScanner;
import com.norvazo.csjposlib.error.DeviceException;

import java.util.Set;

/**
 * 接続手段毎の接続処理
 *
 */
public final class ConnectionBuilder {
	
	/* BDアドレスのプレフィックス (接続先の自動検索に用いる) */
	private static final String[] BD_ADDR_CT = {"00:01:90",
												"00:13:7B",
												"74:F0:7D",
												"00:07:80",
												"88:6B:0F",
												"EC:1B:BD"};
	
	/* Hardware関連 */
	private byte interfaceType = 0;
	/**
	 * Set by openDevice on success. It is cleared by disconnect only once the port reports it is
	 * no longer alive. initPrinter and every helper it calls use it without a null check, so it
	 * must already be open when they run.
	 */
	public PortConnection link = null;
	
	/* 接続確認種類 (0:接続確認なし) */
	public int connectMode = 0;
	
	/* プリンター情報 */
	public String modelName = "";
	/**
	 * Filled only by identifyPrinter with one of its marker strings. It stays empty for interface
	 * types 8, 16 and 32, whose initialisation never calls identifyPrinter.
	 */
	public String protocolId = "";
	/**
	 * Code looked up from modelName by identifyPrinter; 0 means the name contained none of the
	 * known substrings.
	 */
	public int modelCode = 0;
	
	/* プリンター種別  0:未判別 */
	public int modelFamily = 0;
	
	/* 接続確認モードの選択用 (2 のとき接続確認種類 2 を用いる) */
	public int linkVariant = 0;

/* コンストラクタ
 *#begin
 * (引数) byte ifaceType 接続インタフェースタイプ
 * (機能詳細) 接続インタフェースタイプ毎のインスタンスを生成する
 *            この時点ではプリンタとの通信は行わない
 *#end
 */
	public ConnectionBuilder(byte ifaceType){
		super();
		interfaceType = ifaceType;
		// The default variant 1 makes connectNetwork poll interface type 32 with scan code 1;
		// setting linkVariant to 2 afterwards switches that poll to code 2.
		linkVariant = 1;
	}

	/*
	 * @brief ネットワーク経由接続
	 * @param[in] address		接続アドレス(192.168.1.1形式)
	 * @param[in] portnumber	接続ポート番号
	 * @param[in] waits			接続リトライ時間(ミリ秒)
	 * @return リターンコード
	 */
	public final int connectNetwork(String address, int portnumber, int waits) throws DeviceException {
		/* Validate arguments */
		if (address == null)
			return 1101;
		
		/* Validate IP address */
		String[] addrs = address.split("\\.");
		// Exactly four dot-separated parts are required, so "10.0.0" and "10.0.0.1.5" both return
		// 1101.
		if (addrs.length != 4)
			return 1101;
		
		for (int i = 0; i < 4; ++i) {
			short check;
			try {
				check = Short.parseShort(addrs[i]);
			} catch (NumberFormatException e) {
				return 1101;
			}
			if ((check < 0x0000) || (0x00FF < check))
				return 1101;
		}
		
		/* Validate port no. */
		if ((portnumber > 0xFFFF) || (portnumber < 0x0000))
			return 1101;
		
		// Before the port is opened, the printer is polled until it answers or waits ms pass. A
		// result of 0 stores the scan code used in connectMode, which is reused after opening. A
		// result of 1 gives detail 62001 (except the first stage of type 16), and running out of
		// time gives 62002.
		switch (this.interfaceType) {
		case 8:
			long tickupBT = System.currentTimeMillis();
			long intervalBT = waits;
			long durationBT = 0;
			// durationBT is what remains of the waits budget and becomes the scan timeout, so each
			// retry gets only the time left. With waits of 0 or less the loop never runs and 62002
			// is thrown.
			while (((durationBT = (tickupBT + intervalBT - System.currentTimeMillis())) > 0L)) {
				int foundBT = scanWithRetry(1, address, durationBT);
				if (foundBT == 0) {
					this.connectMode = 1;
					break;
				}
				if (foundBT == 1) {
					throw new DeviceException(106, 62001);
				}
				sleep(100);
			}
			if (durationBT <= 0L) {
				throw new DeviceException(106, 62002);
			}
			break;
			
		case 16:
			long tickupWS = System.currentTimeMillis();
			long intervalWS = waits;
			long durationWS = 0;
			int foundWS = -1;
			// Scan code 3 is tried first. A result of 1 here does not fail; it falls through to a
			// second poll with code 2 under a fresh waits budget, and only a 1 from that poll
			// gives 62001.
			while (((durationWS = (tickupWS + intervalWS - System.currentTimeMillis())) > 0L)) {
				foundWS = scanWithRetry(3, address, durationWS);
				if (foundWS == 0) {
					this.connectMode = 3;
					break;
				}
				if (foundWS == 1) {
					break;
				}
				sleep(100);
			}
			if (durationWS <= 0L) {
				throw new DeviceException(106, 62002);
			}
			if (foundWS == 1) {
				// 種類 3 で応答があった場合は種類 2 で再確認する
				tickupWS = System.currentTimeMillis();
				intervalWS = waits;
				durationWS = 0;
				while (((durationWS = (tickupWS + intervalWS - System.currentTimeMillis())) > 0L)) {
					foundWS = scanWithRetry(2, address, durationWS);
					if (foundWS == 0) {
						this.connectMode = 2;
						break;
					}
					if (foundWS == 1) {
						throw new DeviceException(106, 62001);
					}
					sleep(100);
				}
				if (durationWS <= 0L) {
					throw new DeviceException(106, 62002);
				}
			}
			break;

		case 32:
			// The scan code for interface type 32 comes from linkVariant: 2 selects code 2, and
			// any other value selects code 1.
			int modeBLE;
			switch (this.linkVariant) {
			case 2:
				modeBLE = 2;
				break;
			default:
				modeBLE = 1;
				break;
			}
			long tickupBLE = System.currentTimeMillis();
			long intervalBLE = waits;
			long durationBLE = 0;
			while (((durationBLE = (tickupBLE + intervalBLE - System.currentTimeMillis())) > 0L)) {
				int foundBLE = scanWithRetry(modeBLE, address, durationBLE);
				if (foundBLE == 0) {
					this.connectMode = modeBLE;
					break;
				}
				if (foundBLE == 1) {
					throw new DeviceException(106, 62001);
				}
				sleep(100);
			}
			if (durationBLE <= 0L) {
				throw new DeviceException(106, 62002);
			}
			break;

		default:
			break;
		}
		
		// At most two attempts are made. Each opens the port with device type 6; for types 8, 16
		// and 32 it then re-queries with connectMode and requires result 2, querying once more
		// after 100 ms if it reads 0. A failed check disconnects, waits 200 ms and retries, and
		// the second failure is rethrown. openDevice sits outside the try, so its exception
		// propagates without this retry.
		for (int i = 0; i < 2; i++) {
			// retry
			openDevice(waits, 6, address, portnumber, null, null);
			try {
				switch (this.interfaceType) {
				case 8:
				case 16:
				case 32:
					sleep(10);
					int modeNew = scanWithRetry(this.connectMode, address, 2000);
					if (modeNew == 0) {
						sleep(100);
						modeNew = scanWithRetry(this.connectMode, address, 2000);
					}
					if (modeNew != 2) {
						throw new DeviceException(106, 62003);
					}
					break;
				default:
					break;
				}
			}
			catch (DeviceException cause) {
				disconnect();
				if (0 < i) {
					throw cause;
				}
				sleep(200);
				continue;
			}
			break;
		}
		
		// An initialisation failure releases the port through disconnect before the exception
		// reaches the caller; the Bluetooth and USB paths do the same.
		try {
			initPrinter();
		}
		catch (DeviceException cause) {
			disconnect();
			throw cause;
		}
		return 0;
	}

	/*
	 * @brief Bluetooth接続
	 * @param[in] address		接続アドレス(aa:bb:cc:dd:ee:ff形式) またはデバイス名
	 * @param[in] isLowEnergy	true:BLE有効, false:BLE無効
	 * @param[in] waits			接続リトライ時間(ミリ秒)
	 * @return リターンコード
	 */
	public final int connectBluetooth(String address, boolean isLowEnergy, int waits) throws DeviceException {
		/* Validate pre-requisites */
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A missing adapter and a disabled adapter both return 1007 before any address is
		// examined.
		if (adapter == null)
			return 1007;
		
		if (!adapter.isEnabled())
			return 1007;
		
		// A null address, or one with no colon, is not taken as a BD address and triggers a lookup
		// among the bonded devices.
		boolean needSearch = false;
		
		/* Validate arguments */
		if (address == null) {
			needSearch = true;
		}
		else if (address.indexOf(":") == -1) {
			needSearch = true;
		}
		
		/* Search bonded devices */
		if (needSearch) {
			String targetAddress = "";

			Set<BluetoothDevice> devices = adapter.getBondedDevices();
			// A non-empty value is matched exactly against device names. A null or empty value
			// picks the first bonded device whose address starts with one of the BD_ADDR_CT
			// prefixes. Iteration order is that of the returned set.
			if ((address != null) && (address.length() != 0)) {
				for (BluetoothDevice device : devices) {
					if (device.getName().equals(address)) {
						targetAddress = device.getAddress();
						break;
					}
				}
			}
			else {
				for (BluetoothDevice device : devices) {
					String addr = device.getAddress();
					boolean found = false;
					for (String ok : BD_ADDR_CT) {
						if (addr.startsWith(ok)) {
							found = true;
							break;
						}
					}
					if (found) {
						targetAddress = device.getAddress();
						break;
					}
				}
			}
			
			// No matching device found.
			if (targetAddress == "")
				return 1008;
			
			// The resolved address then passes through the same format check as an address given
			// directly.
			address = targetAddress;
		}
		
		/* Validate BD Address */
		String[] addrs = address.split(":");
		// Six colon-separated groups of exactly two hex digits are required. "00:11:22:33:44:5"
		// fails the length test and "00:11:22:33:44:GG" fails parsing; both return 1101.
		if (addrs.length != 6)
			return 1101;
		
		for (int i = 0; i < 6; ++i) {
			if(addrs[i].length() != 2)
				return 1101;
				
			short check;
			try {
				check = Short.parseShort(addrs[i], 16);
			} catch (NumberFormatException e) {
				return 1101;
			}

			if ((check < 0x0000) || (0x00FF < check))
				return 1101;
		}
		
		/* Open bluetooth device */
		if (isLowEnergy) {
			// BLE opens with device type 8 and classic Bluetooth with 7; the port argument is
			// unused here and passed as 0.
			openDevice(waits, 8, address, 0, null, null);
		} else {
			openDevice(waits, 7, address, 0, null, null);
		}
		
		try {
			initPrinter();
		}
		catch (DeviceException cause) {
			disconnect();
			throw cause;
		}
		return 0;
	}

	/*
	 * @brief USB接続
	 * @param[in] context		アプリケーションコンテキスト
	 * @param[in] usbDevice		対象USBデバイス (null のときは接続中のデバイスから検索する)
	 * @param[in] waits			接続リトライ時間(ミリ秒)
	 * @return リターンコード
	 */
	public final int connectUsb(Context context, UsbDevice usbDevice, int waits) throws DeviceException {
		/* Validate arguments */
		if (context == null)
			return 1006;
		
		/* Acquire USB Manager */
		UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		// A null UsbManager returns 1101, the same code used for invalid arguments.
		if (manager == null)
			return 1101;
		
		/* Search connected devices */
		if (usbDevice == null) {
			// With no device given, every attached device whose first interface has the printer
			// class is counted. The first one with vendor ID 0x1D90 or 0x2730, or with
			// vendor/product 0x0525/0xA702, is chosen. The loop stops at that match, so
			// connectCount only counts devices seen up to it.
			int connectCount = 0;
			UsbDevice machedDevice = null;
			for (UsbDevice device : manager.getDeviceList().values()) {
				/* Device class filter */
				if (device.getInterface(0).getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER)
					continue;

				connectCount++;

				/* Target device filter */
				int vid = device.getVendorId();
				int pid = device.getProductId();

				if (vid == 0x1D90) {
					machedDevice = device;
					break;
				}
				if (vid == 0x2730) {
					machedDevice = device;
					break;
				}
				if ((vid == 0x0525) && (pid == 0xA702)) {
					machedDevice = device;
					break;
				}
			}

			// No printer-class device at all returns 1003; printer-class devices with none
			// matching the ID rules return 1004.
			if (connectCount == 0)
				return 1003;
			else if (machedDevice == null)
				return 1004;
			else
				usbDevice = machedDevice;
		}
		else {
			/* Validate VID/PID */
			int vid = usbDevice.getVendorId();
			int pid = usbDevice.getProductId();

			// A device supplied by the caller must pass the same vendor/product rules as the scan,
			// otherwise 1004 is returned. It must also pass the printer-class test below, which a
			// scanned device has already passed.
			boolean matched = false;
			if (vid == 0x1D90) {
				matched = true;
			}
			else if (vid == 0x2730) {
				matched = true;
			}
			else if ((vid == 0x0525) && (pid == 0xA702)) {
				matched = true;
			}

			if (!matched)
				return 1004;
		}
		
		/* Check if this device supports printer class */
		if (usbDevice.getInterface(0).getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER)
			return 1101;
		
		// Device type 2 is used for USB. The device name serves as the port address, and the
		// context and device are passed so the manager can open it.
		openDevice(waits, 2, usbDevice.getDeviceName(), 0, context, usbDevice);
		
		try {
			initPrinter();
		}
		catch (DeviceException cause) {
			disconnect();
			throw cause;
		}
		return 0;
	}

	/*
	 * @brief 通信デバイスオープン (waits の間リトライする。-1 のときは成功するまでリトライする)
	 */
	private void openDevice(int waits, int dtype, String arg1, int arg2, Context context, UsbDevice usbDevice) throws DeviceException {
		// A waits value of -1 means retry with no deadline; openPort then gets 10000 ms as its own
		// timeout instead of the remaining budget.
		int remainWaits = waits;
		if (waits == -1) {
			remainWaits = 10000;
		}
		
		int success = 0;

		DeviceException failure = null;
		
		long ticks = System.currentTimeMillis();
		// The do-while makes at least one attempt even when waits is 0. Each failure is turned
		// into a DeviceException and kept, so only the last one is thrown once the waits period
		// ends.
		do {
			try {
				link = (PortConnection) ConnectionManager.getInstance().openPort(dtype, arg1, arg2, context, usbDevice, remainWaits, interfaceType);
				success = 1;
				break;
			}
			catch (PortIoException cause) {
				// Result code 1002 maps to code 112; every other port error maps to 106 with
				// detail 60002, followed by a 200 ms pause.
				switch (cause.getResultCode()) {
				case 1002:
					failure = new DeviceException(112);
					break;
				case 1009:
					failure = new DeviceException(106, 60002);
					break;
				default:
					failure = new DeviceException(106, 60002);
					break;
				}

				try {
					Thread.sleep(200);
				}
				catch (InterruptedException ignored) {
				}
			}
			catch (Exception cause) {
				// Any other exception keeps only its message as the detail and pauses 100 ms
				// before the next try.
				failure = new DeviceException(106, cause.getMessage());

				try {
					Thread.sleep(100);
				}
				catch (InterruptedException ignored) {
				}
			}

			remainWaits = (waits == -1) ? 10000 : waits - (int) (System.currentTimeMillis() - ticks);
		}
		while (((System.currentTimeMillis() - ticks) < waits) || (waits == -1));
		
		// success stays 0 only when every attempt failed, and each failed attempt sets failure, so
		// a non-null exception is thrown.
		if (success == 0) {
			throw failure;
		}
	}

	/*
	 * @brief 通信デバイスクローズ
	 */
	private void disconnect() {
		
		// Does nothing when no port is held, so the init failure paths can call it
		// unconditionally.
		if (link == null) 
			return;
	
		// Release errors are ignored. The reference is dropped only once the port reports it is
		// not alive, so a port that survives release stays in link.
		try {
			if (link.isAlive()) {
				link.release(interfaceType);
			}
		}
		catch (Exception ignored) {
		}
		
		/* Release link if it cannot be used any longer */
		if (!link.isAlive()) {
			link = null;
		}
	}

	/**
	 * initPrinter()
	 * (機能詳細)プリンタの初期化および動作確認を行う
	 *          プリンタの種別判定かつ型式確認を行う
	 */
	private void initPrinter() throws DeviceException {
		
		// The whole handshake runs while holding the port's lock, so other code that locks the
		// same object cannot interleave traffic with it.
		synchronized (link.lock) {
		
			// Type 8 reads a model name directly; types 16 and 32 only flush and check status.
			// Type 64 identifies but tolerates detail 60003, and every other type requires full
			// identification.
			switch (interfaceType) {
			case 8:
				// Get printer status
				{
					byte[] b_prn_sts = { 0x1D, 0x49,  0x12 };
					boolean status_flag = false;
				
					// First flush 
					try{
						// On a framed link, a request made of FRAME_HEADER and a five-byte body is
						// sent first. receive is then called until it returns 0 or less, draining
						// stale bytes. Any exception ends with detail 60002.
						if (link.framed) {
							ByteBuilder cmd = new ByteBuilder();
						
							cmd.append(Device.FRAME_HEADER);
							byte req_cmd[] = new byte[5];
							req_cmd[1] = 0x01;
							req_cmd[2] = 0x53;
							req_cmd[3] = 0x50;
							req_cmd[4] = 0x31;
							cmd.append(req_cmd);

							link.enqueue(cmd.getBytes());
						}
				
						byte[] buffer = new byte[256];
				
						int remain = buffer.length;
						while (remain > 0) {
							remain = link.read(buffer, buffer.length);
						}
					}
					catch (Exception e){
						status_flag = true;
					}
				
					if( status_flag == true ){
						//通信異常
						throw new DeviceException(106, 60002);
					}
					
					// Send printer status request
					status_flag = false;
				
					try {
						ByteBuilder cmd = new ByteBuilder();

						// A framed link wraps the three-byte status request in the header plus a
						// four-byte prefix that carries its length, 3.
						if( link.framed ){
							cmd.append( Device.FRAME_HEADER );
							byte req_cmd[] = {	0x00, (byte) b_prn_sts.length, 0x44, 0x30 };
							cmd.append( req_cmd );
						}
						cmd.append( b_prn_sts );
						link.enqueue(cmd.getBytes());
					}
					catch (Exception cause) {
						status_flag = true;
					}
					
					if( status_flag ){
						//通信異常
						throw new DeviceException(106, 60002);
					}
					
					// After a 60 ms pause, replies are polled for up to 2000 ms. Bytes are
					// collected only once a reply start has been seen, and the loop ends at the
					// first empty read after that.
					sleep(60);
					
					byte[] buffer = new byte[256];
					int tx_time_length = 2000;
					int recvd_length;
					String snd_message = "";
					
					boolean msg_head_flag = false;
					
					long timeStart = System.currentTimeMillis();

					while (System.currentTimeMillis() < (timeStart + tx_time_length)) {

						try {
							recvd_length = link.transmit(buffer, buffer.length);
						} catch (Exception cause) {
							recvd_length = 0;
						}
						
						if (recvd_length > 0) {
							int pos;
							
							// On framed links the payload starts 5 bytes after the first byte of
							// the 7F 44 54 marker; a marker at index 2 puts the payload at index
							// 7. Unframed replies are used whole from index 0.
							if (link.framed) {
								// 応答ヘッダ (7F 44 54) を探し、その5バイト先からを応答データとする
								for (pos = 0; (msg_head_flag == false) && (pos < (recvd_length - 3)); pos++){
									if(	(buffer[pos] == (byte)0x7F ) &&
										(buffer[pos+1] == (byte)0x44 ) &&
										(buffer[pos+2] == (byte)0x54 ) ){
										
										pos += 5;
										msg_head_flag = true;
										break;
									}
								}
							} else {
								pos = 0;
								msg_head_flag = true;
							}
								
							// Bypass useless data
							for (; (pos < recvd_length) && (msg_head_flag == true); pos++) {
								if(buffer[pos] != 0) {
									snd_message = snd_message + (char) buffer[pos];
								}
							}
						}
						if ((msg_head_flag == true) && (recvd_length == 0)) {
							break;
						}
						sleep(60);
					}
					
					// No reply start within 2 s gives detail 60002. Otherwise the text becomes
					// modelName, and modelCode, modelFamily and protocolId keep their values.
					if (msg_head_flag == false) {
						throw new DeviceException(106, 60002);
					}
					modelName = new String(snd_message);
				}
				break;
		
			case 16:
				prepareFor16();
				break;

			case 32:
				prepareFor32();
				break;

			case 64:
				// 種別判定で 60003 の場合は接続を継続する
				try {
					identifyPrinter();
				}
				catch (DeviceException cause) {
					// Other details, such as 60001 for an unreadable model reply or 60002 for I/O
					// errors, still abort the connect.
					if ( cause.getDetail() != 60003) {
						throw cause;
					}
				}
				break;

			default:
				identifyPrinter();
				break;
			}
		}
	}

	/*
	 * @brief プリンタ判別・認証
	 */
	private void identifyPrinter() throws DeviceException {
		/* 応答待ち時間 (初回のステータス要求のみ短い) */
		long timeout = 100L;
		boolean findHeaderFlag = false;

		int recvdLength;

		/* 初期化時に送信するステータス要求 */
		byte bPrnSts[] = new byte[] { 0x10, 0x04, 0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, };

		/* プリンタステータス要求 */
		byte bPrnRdy[] = new byte[] { 0x10, 0x04, 0x01, };

		/* プリンタ判別：モデル型式チェック */
		byte bModelChk[] = new byte[] { 0x1D, 0x49, 0x43, };

		/* プリンタ判別：モデル名出力 */
		byte bModelName[] = new byte[] { 0x1D, 0x49, 0x42, };

		/* 識別文字列作成 */
		String cmpStr = new String(new byte[] { '_', 'C', 'I', 'T', 'I', 'Z', 'E', 'N', });
		String cmbmStr = new String(new byte[] { '_', 'C', 'B', 'M', });
		String citizenStr = new String(new byte[] { 'C', 'I', 'T', 'I', 'Z', 'E', 'N', });

		byte[] buffer = new byte[256];

		try {
			ByteBuilder cmd = new ByteBuilder();

			// Inf.INIT is sent ahead of the first status request only when it is non-null and
			// non-empty.
			byte[] init = Inf.INIT;
			if (init != null && 0 < init.length) {
				cmd.append(init);
			}

			cmd.append(bPrnSts);
			link.enqueue(cmd.getBytes());
		}
		catch (Exception cause) {
			throw new DeviceException(106, 60002);
		}

		// Flush RX buffer
		try {
			// remain is passed as the length, so each read asks for at most what the previous read
			// returned; draining stops when a read returns 0 or less.
			byte[] flush = new byte[256];
			int remain = flush.length;
			while (remain > 0) {
				remain = link.read(flush, remain);
			}
		}
		catch (Exception cause) {
			throw new DeviceException(106, 60002);
		}
		
		// Request printer status and validate response (同じ値を2回続けて受信するまで)
		int statusResult = 0xFF;

		// Up to five status polls are made. A reply made of one byte repeated counts as that
		// single byte, and the loop stops once the same single byte arrives twice in a row. For
		// example, a first reply 0x12 0x12 sets statusResult to 0x12, and a second reply 0x12
		// breaks the loop.
		for (int i = 0; i < 5; ++i) {
			try {
				link.enqueue(bPrnRdy);
			}
			catch (Exception cause) {
				if( i > 4){
					throw new DeviceException(106, 60002);
				}
				continue;
			}
			
			// Wait for response
			sleep(50);
			
			recvdLength = 0;

			// Each poll waits 50 ms, then reads until data arrives or timeout ms pass, sleeping 20
			// ms between empty reads. timeout is 100 ms on the first pass and 2000 ms on every
			// later pass and for the model queries below.
			long timeEnd = System.currentTimeMillis() + timeout;
			while (System.currentTimeMillis() < timeEnd) {
				try {
					recvdLength = link.transmit(buffer, buffer.length);
				}
				catch (Exception ignored) {
				}
				
				if (recvdLength > 0) {
					break;
				}
				sleep(20);
			}

			// A reply longer than one byte counts only when all its bytes equal the first; a mixed
			// reply is ignored for that pass.
			if ((recvdLength > 0) && (recvdLength > 1)) {
				int k;
				for (k = 1; k < recvdLength; ++k) {
				    // 全バイトが同じ値なら1バイトの応答とみなす
				    if ( buffer[0] != buffer[k] )
					break;
				}
				if( k == recvdLength ){
				    recvdLength = 1;
				}
			}

			if( recvdLength == 1 ){
			    if( statusResult == buffer[0] ) break;
			    statusResult = buffer[0];
			}
			timeout = 2000L;
		}

		// An unchanged 0xFF means no usable single-byte status was recorded, which gives detail
		// 60002.
		if (statusResult == 0xFF) {
			throw new DeviceException(106, 60002);
		}
		
		// Validate existence of/error on printer
		if ((statusResult & 0x1A) == 0x1A) {
			// A status with all of the bits 0x1A set gives 60003, the detail that interface type
			// 64 tolerates. For example, 0x1E & 0x1A = 0x1A fails, while 0x12 passes.
			throw new DeviceException(106, 60003);
		}

		String message = "";

		// Request model check
		try {
			link.enqueue(bModelChk);
		}
		catch (Exception e) {
			throw new DeviceException(106, 60002);
		}

		sleep(50);

		// Reply bytes are appended until a terminator: a zero byte after a '_' has been seen, or
		// the last byte of a chunk once the text holds the three-letter marker tested below. A
		// terminating zero is not appended, so '_','A','B',0 ends with message "_AB".
		long timeEnd = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < timeEnd) {
			try {
				recvdLength = link.transmit(buffer, buffer.length);
			}
			catch (Exception cause) {
				recvdLength = 0;
			}
			if( recvdLength > 0 ){
			    for( int i = 0; i <  recvdLength; ++i ) {
					if( ((message.indexOf('_') != -1) && (buffer[i] == 0x00)) ||
						((message.indexOf("CMP") != -1 ) && (recvdLength-1 == i )) ) {
						// 終端 (パディング) または受信データの最後
						if( buffer[i] != 0x00 ) {
							message = message + (char) buffer[i];
						}
						findHeaderFlag = true;
						break;
					}
					message = message + (char) buffer[i];
			    }
			}
    		if (findHeaderFlag == true) {
    			break;	// Done
    		}
			sleep(20);
		}

		// No terminator before timeout gives detail 60001.
		if( findHeaderFlag == false ){
			throw new DeviceException(106, 60001);
		}

		// modelName is the text after the first '_', or the text from the three-letter marker when
		// there is no underscore; "_AB" yields "AB".
		int strStart = message.indexOf('_');

		if (strStart != -1) {
			strStart += 1;
		}
		else {
			strStart = message.indexOf("CMP");
		}

		modelName = new String(message.substring(strStart));
		
		modelFamily = 1;
		// The chain takes the first substring found, so names with a suffix are tested before the
		// shorter stems they contain. In the reverse order, a suffixed model would get its stem's
		// code. No match leaves 0.
		modelCode =
			(modelName.indexOf("CT-S601II") != -1) ? 5003		:
			(modelName.indexOf("CT-S651II") != -1) ? 5004		:
			(modelName.indexOf("CT-S801II") != -1) ? 5001		:
			(modelName.indexOf("CT-S851II") != -1) ? 5002		:
			(modelName.indexOf("CT-S251") != -1) ? 6001			:
			(modelName.indexOf("CT-S255") != -1) ? 6101			:
			(modelName.indexOf("CT-E651") != -1) ? 6102			:
			(modelName.indexOf("CT-D151") != -1) ? 6103			:
			(modelName.indexOf("CT-S257") != -1) ? 6104			:
			(modelName.indexOf("CT-S751") != -1) ? 6105			:
			(modelName.indexOf("CT-E601") != -1) ? 6106			:
			(modelName.indexOf("CT-E301") != -1) ? 2006			:
			(modelName.indexOf("CT-D101") != -1) ? 2007			:
			
			(modelName.indexOf("CT-S601") != -1) ? 1003			:
			(modelName.indexOf("CT-S651") != -1) ? 1004			:
			(modelName.indexOf("CT-S801") != -1) ? 1001			:
			(modelName.indexOf("CT-S851") != -1) ? 1002			:
			(modelName.indexOf("CT-S253") != -1) ? 2003			:
			(modelName.indexOf("CT-E351") != -1) ? 2004			:
			(modelName.indexOf("CT-D150") != -1) ? 2005			:
			
			(modelName.indexOf("CT-S310II") != -1) ? 2001		:
			(modelName.indexOf("CT-S401") != -1) ? 2002			:
			(modelName.indexOf("CT-S281II") != -1) ? 3021		:
			(modelName.indexOf("CT-S280II") != -1) ? 3011		:
			(modelName.indexOf("CT-S281") != -1) ? 3001			:
			
			(modelName.indexOf("CT-S2000") != -1) ? 4001		:
			(modelName.indexOf("CT-S4000") != -1) ? 4002		:
			(modelName.indexOf("CT-S4500") != -1) ? 4003		:
			
			(modelName.indexOf("PMU2XXXIII") != -1) ? 3501		:
			(modelName.indexOf("PMU3300")  != -1)   ? 3601		:
					
			(modelName.indexOf("CMP-20II") != -1) ? 12001 		:
			(modelName.indexOf("CMP-30II") != -1) ? 12002 		:
			
			(modelName.indexOf("CMP-20") != -1) ? 11001 		:
			(modelName.indexOf("CMP-30") != -1) ? 11002 		:
			(modelName.indexOf("CMP-40") != -1) ? 11003			:
			0;
		
		// A known code sets modelFamily through the switch, and protocolId follows from it: cmpStr
		// for family 1, otherwise the marker without an underscore. No further query is sent.
		if (modelCode != 0) {
			/* 機種番号が判明した */
			int family;
			switch (modelCode) {
			case 1001:
			case 1002:
			case 1003:
			case 1004:
			case 2001:
			case 2002:
			case 2003:
			case 2004:
			case 2005:
			case 2006:
			case 2007:
			case 3001:
			case 3011:
			case 3021:
			case 3501:
			case 3601:
			case 4001:
			case 4002:
			case 4003:
			case 5001:
			case 5002:
			case 5003:
			case 5004:
			case 6001:
			case 6101:
			case 6102:
			case 6103:
			case 6104:
			case 6105:
			case 6106:
				family = 1;
				break;
			case 11001:
			case 11002:
			case 11003:
			case 12001:
			case 12002:
				family = 2;
				break;
			default:
				family = 0;
				break;
			}
			modelFamily = family;
						
			if (modelFamily == 1) {
				protocolId = new String(cmpStr);
			}else {
				protocolId = new String(citizenStr);
			}
			return;
		}
		else {
			/* 機種名が判明しない場合はモデル名出力の応答から識別文字列を探す */
			message = "";
			findHeaderFlag = false;

			// Request model name information
			try {
				link.enqueue(bModelName);
			}
			catch (Exception cause) {
				throw new DeviceException(106, 60002);
			}

			sleep(50);

			long nameEnd = System.currentTimeMillis() + timeout;
			while (System.currentTimeMillis() < nameEnd) {
				try {
					recvdLength = link.transmit(buffer, buffer.length);
				}
				catch (Exception cause) {
					recvdLength = 0;
				}

				if( recvdLength > 0 ){
				    for( int i = 0; i <  recvdLength; ++i ) {
						message = message + (char) buffer[i];
				    }
				}
				
				if ((findHeaderFlag = (message.indexOf(cmpStr) != -1)) == true) {
	    			protocolId = new String(cmpStr);
	    			modelFamily = 1;
					break;	// Done
				}
				if ((findHeaderFlag = (message.indexOf(cmbmStr) != -1)) == true) {
	    			protocolId = new String(cmbmStr);
	    			modelFamily = 1;
					break;	// Done
				}
				if ((findHeaderFlag = (message.indexOf(citizenStr) != -1)) == true) {
	    			protocolId = new String(citizenStr);
	    			modelFamily = 2;
					break;	// Done
				}
				sleep(20);
			}

			// Finding no marker before timeout gives 60001; even on success modelCode stays 0.
			if( findHeaderFlag == false ){
				throw new DeviceException(106, 60001);
			}
		}
	}
	
	/**
	 * prepareFor16()
	 * (機能詳細)受信バッファを読み捨て、フレーム形式の場合はプリンタのステータスを確認する
	 */
	private void prepareFor16() throws DeviceException {
		// Flush
		try {
			// A framed link first gets the header plus the five-byte request, then pending bytes
			// are drained until a read returns 0 or less. Any failure becomes 60002.
			if (link.framed) {
				ByteBuilder cmd = new ByteBuilder();

				cmd.append(Device.FRAME_HEADER);
				byte reqCmd[] = new byte[] { 0x00, 0x01, 0x53, 0x50, 0x31, };
				cmd.append(reqCmd);

				link.enqueue(cmd.getBytes());
			}

			// Flush RX buffer
			byte[] buffer = new byte[256];

			int remain = buffer.length;
			while (remain > 0) {
				remain = link.read(buffer, buffer.length);
			}
		}
		catch (Exception e) {
			throw new DeviceException(106, 60002);
		}

		/* プリンタのステータスを確認する */
		if (link.framed) {
			// Only framed links are checked, with target 0x10, which checkStatus accepts when the
			// reply's status byte has bit 0x01 or 0x02 set.
			checkStatus((byte) 0x10);
		}
	}
	
	/**
	 * prepareFor32()
	 * (機能詳細)受信バッファを読み捨て、フレーム形式の場合はプリンタのステータスを確認する
	 */
	private void prepareFor32() throws DeviceException {
		// Flush
		try {
			// This flush is the same as in prepareFor16; only the target passed to checkStatus
			// differs.
			if (link.framed) {
				ByteBuilder cmd = new ByteBuilder();

				cmd.append(Device.FRAME_HEADER);
				byte reqCmd[] = new byte[] { 0x00, 0x01, 0x53, 0x50, 0x31, };
				cmd.append(reqCmd);

				link.enqueue(cmd.getBytes());
			}

			// Flush RX buffer
			byte[] buffer = new byte[256];

			int remain = buffer.length;
			while (remain > 0) {
				remain = link.read(buffer, buffer.length);
			}
		}
		catch (Exception e) {
			throw new DeviceException(106, 60002);
		}
		
		/* プリンタのステータスを確認する */
		if (link.framed) {
			checkStatus((byte) 0x20);
		}
	}
	
	/**
	 * checkStatus()
	 * (機能詳細) 情報要求を送信し、応答のステータスを target に応じて確認する
	 * @param target
	 * @throws DeviceException
	 */
	private void checkStatus(byte target) throws DeviceException  {
		/* プリンタのステータスを問い合わせる送信コマンド */
		ByteBuilder command = new ByteBuilder();
		
		/* 情報要求コードをセットする */
		byte[] infoReq = new byte[] { 0x00, 0x00, 0x47, 0x55, };
		// The request is FRAME_HEADER followed by the four-byte information request.
		command.append(Device.FRAME_HEADER);
		command.append(infoReq);
		
		/* プリンタのステータスを確認できたか */
		boolean checking = false;

		try {
			link.enqueue(command.getBytes());
		}
		catch (Exception cause) {
			throw new DeviceException(106, 60002);
		}
		
		// 情報要求を送信し、プリンタ側の処理完了時間分だけWaitを入れる
		sleep(60);
		
		/* パケット受信用のバッファ */
		byte[] buffer = new byte[256];
		long timeStart = System.currentTimeMillis();
		int recvdLength;

		// After a 60 ms wait, replies are polled for up to 2000 ms with 60 ms pauses. A reply
		// holding 7F 47 55 has its status byte 5 bytes after the marker's first byte, and that
		// byte is read only if it lies inside the received data.
		while (System.currentTimeMillis() < timeStart + 2000) {
			try {
				recvdLength = link.transmit(buffer, buffer.length);
			} catch (Exception e) {
				recvdLength = 0;
			}

			if (recvdLength > 0) {
				for (int i = 0; i < recvdLength - 3; i++) {
					if ((buffer[i] == (byte) 0x7F) &&
						(buffer[i + 1] == (byte) 0x47) &&
						(buffer[i + 2] == (byte) 0x55))
					{
						i += 5;
						if (i < recvdLength){
							// Target 0x10 passes when status & 0x03 is non-zero, target 0x08
							// when status & 0x0C is non-zero and target 0x20 when status & 0x30
							// is non-zero; status 0x02 passes for 0x10 but not for 0x08.
							if(	(target == 0x10) && ((buffer[i] & (byte)0x03) != 0x00) ){
								checking = true;
							}
							else if( (target == 0x08) && ((buffer[i] & (byte)0x0C) != 0x00) ) {
								checking = true;
							}
							else if( (target == 0x20) && ((buffer[i] & (byte)0x30) != 0x00) ) {
								checking = true;
							}
						}
					}
				}
			}

			if (checking) {
				break;
			}
			sleep(60);
		}

		// No accepted status within 2 s gives detail 60002.
		if (!checking) {
			throw new DeviceException(106, 60002);
		}
	}
	
	/**
	 * scanWithRetry()
	 * (機能詳細) 応答が得られるまで問い合わせ間隔を延ばしながら接続状態を問い合わせる
	 * @param scanCode
	 * @param addr
	 * @param timeout
	 * @return 問い合わせ結果 (応答なしは -1)
	 */
	private static int scanWithRetry(int scanCode, String addr, long timeout) {
		// ret stays -1 when timeout is 0 or less or when no query answers within it.
		int ret = -1;
		DeviceScanner scanner = new DeviceScanner();
		
		// Control of scan interval
		int interval = 0;
		long tickClose = System.currentTimeMillis() + timeout;
		long tickOut = 0;

		// Query timeouts grow to 200, then 500, then 1000 ms, after which each gets all that
		// remains. With timeout 2000 the queries get 200, 500, 1000 and about 300 ms. The loop
		// ends at the first result other than -1.
		while ( (tickOut = (tickClose - System.currentTimeMillis())) > 0L ) {
			switch ( interval ) {
			case 0:
				if ( 200L < tickOut ) {
					tickOut = 200L;
				}
				break;

			case 1:
				if ( 500L < tickOut ) {
					tickOut = 500L;
				}
				break;

			case 2:
				if ( 1000L < tickOut ) {
					tickOut = 1000L;
				}
				break;

			default:
				break;
			}

			ret = scanner.queryState(scanCode, addr, "public", (int) tickOut);
			if ( ret != -1 ) {
				break;
			}
			++interval;
		}
		return ret;
	}
	
/*
 * @brief スレッド停止
 * @param[in] ms		停止時間(ミリ秒)
 * @return 
 */
	private static void sleep(long ms) {
		// Sleeps again for the rest of the time until at least ms have passed, so an early wakeup
		// or interruption never shortens the pause; exceptions are swallowed.
		long stTime = System.currentTimeMillis();
		long edTime = System.currentTimeMillis();
		do {
			long remaining = ms - (edTime - stTime);
			try {
				Thread.sleep(remaining);
			}
			catch (Exception ignored) {
			}
		} while (((edTime = System.currentTimeMillis()) - stTime) < ms);
	}

	/**
	 * readDeviceClass
	 * (機能詳細) ネットワーク上のデバイス情報を問い合わせ、デバイス種別を cls[0] に格納する
	 * @return リターンコード
	 */
	public static int readDeviceClass( String addr, int timeout, int[] cls) {
		/* Validate arguments */
		if (addr == null) {
			return 1101;
		}
		
		/* Validate IP address */
		String[] addrs = addr.split("\\.");
		// Uses the same four-part, 0 to 255 address rules as connectNetwork, returning 1101 on
		// failure.
		if (addrs.length != 4) {
			return 1101;
		}
		
		for (int i = 0; i < 4; ++i) {
			short check;
			try {
				check = Short.parseShort(addrs[i]);
			} catch (NumberFormatException e) {
				return 1101;
			}
			
			if ((check < 0x0000) || (0x00FF < check)) {
				return 1101;
			}
		}
		
		/* Perform device discovery */
		DeviceScanner scanner = new DeviceScanner();
		
		// Control of search interval
		int interval = 0;
		byte[] ret = null;

		long tickClose = System.currentTimeMillis() + timeout;
		long tickOut = 0;

		// Queries device info with the same 200/500/1000 ms timeout growth as scanWithRetry and
		// stops at the first non-null reply; getting none returns 1003.
		while ( (tickOut = (tickClose - System.currentTimeMillis())) > 0L ) {
			switch ( interval ) {
			case 0:
				if ( 200L < tickOut ) {
					tickOut = 200L;
				}
				break;

			case 1:
				if ( 500L < tickOut ) {
					tickOut = 500L;
				}
				break;

			case 2:
				if ( 1000L < tickOut ) {
					tickOut = 1000L;
				}
				break;

			default:
				break;
			}

			ret = scanner.queryDeviceInfo(addr, "public", (int) tickOut);
			if ( ret != null ) {
				break;
			}
			++interval;
		}
		
		if (ret == null) {
			return 1003;  //no matching result
		}
		
		/* Post-process scan result */
		int deviceClass = 0;
		int deviceModel = 0x0000;
		// Bit 0x04 of the first byte sets class 2. Bit 0x08 takes the model from the second byte:
		// 0x04 gives 0x10, 0x20 adds 0x20, and neither gives 0x80. Without bit 0x08, the bits 0x0C
		// of the fourth byte give 0x04.
		if ((ret[0] & 0x04) != 0x00) {
			deviceClass = 2;
		}
		
		if ((ret[0] & 0x08) != 0x00) {
			if ((ret[1] & 0x04) != 0x00) {
				deviceModel = 0x10;
			}
			if ((ret[1] & 0x20) != 0x00) {
				deviceModel = deviceModel | 0x20;
			}
			if (deviceModel == 0) {
				deviceModel = 0x80;
			}
		}
		else if ((ret[3] & 0x0C) != 0x00) {
			deviceModel = 0x04;
		}
		// For example, ret[0]=0x0C and ret[1]=0x24 give class 2 and model 0x30, so cls[0] = 0x32.
		// cls must have at least one element.
		cls[0] = deviceClass | deviceModel;

		return 0;
	}
}
