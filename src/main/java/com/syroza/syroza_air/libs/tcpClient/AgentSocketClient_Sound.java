/*
 * Keeps one TCP connection to a streaming server for sound and camera data. The caller builds the
 * client with a server address and a status callback, then calls run on a worker thread. run
 * connects with up to two tries and sends an announcement carrying the MAC address and connect
 * code. It then queues a camera start request, reports status 100 and loops until mRun goes false,
 * handing sound bytes and decoded camera frames to queues on MyApplication. Status 200 is reported
 * when connecting fails or the connection drops, and stopClient can be called from any thread to
 * end the loop and close the socket.
 */
package com.syroza.syroza_air.libs.tcpClient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.syroza.syroza_air.data.PacketData;
import com.syroza.syroza_air.data.Packets;
import com.syroza.syroza_air.libs.MyApplication;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Client for the sound and camera stream. run connects, announces itself, then polls for packets
 * and sends those queued on m_SendData_Queue.
 * Each packet has an 8-byte header: 2 reserved bytes, a 2-byte command, a 2-byte body size and 2
 * more reserved bytes, with command and size sent low byte first.
 */
public class AgentSocketClient_Sound  implements Serializable {
    private String m_strServerIP = "";
    private int m_nPort = 0;
    /**
     * A thread-safe queue, so other threads can add packets while run's loop polls it; each entry
     * must be a PacketData, or the cast in run throws.
     */
    public Queue<Object> m_SendData_Queue = new ConcurrentLinkedQueue<>();
    public Queue<Object> m_ImageData_Queue = new LinkedList<>();
    /**
     * Volatile because stopClient may clear it from another thread while run's loop reads it on
     * each pass.
     */
    public volatile boolean mRun= false;
    /**
     * These streams are set only in run after a connection succeeds, and every Send_ method writes
     * through dataOutputStream, so those methods need run to have reached that point.
     */
    private DataOutputStream dataOutputStream;
    private DataInputStream dataInputStream;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * run calls this with status 100 and the connect code after the announcement, and with 200 on
     * connection failures and on commands 1936 and 1944.
     */
    public interface OnProgressUpdateForAsyncTask_Sound {
        void onUpdate(Object status, final Object message);
    }

    public interface OnSocketEventListener_Sound {
        void onMessageReceived(int command, Object message);
        void onSocketConnected();
        void onDisconnected();
    }

    private OnProgressUpdateForAsyncTask_Sound onProgressUpdateForAsyncTask = null;

    /**
     * A new socket is made on each connect attempt, and stopClient sets this to null, which run's
     * loop checks on every pass.
     */
    public Socket m_Socket = null;
    public Context m_Context = null;
    /**
     * Constructor of the class
     * @param strServerIP &emsp;Server Ip Address
     * @param nPort       &emsp;Server Port
     */
    public AgentSocketClient_Sound(String strServerIP, int nPort,OnProgressUpdateForAsyncTask_Sound progressUpdate) {
        m_strServerIP = strServerIP;
        m_nPort = nPort;

        onProgressUpdateForAsyncTask = progressUpdate;

        mRun = true;
    }

    /**
     * Public Method For Sending the message
     * @param SendPacketData
     */
    public void Send_Message(PacketData SendPacketData ) {

        // Only 1927 (chat) and 1969 (camera start) are written; any other command is dropped. For
        // 1927, m_SendData must be non-null because its toString becomes the message text.
        switch (SendPacketData.m_nCommand) {
            case 1927:
                Log.e("AgentSocketClient","send_message insert");
                //Chatting Packet
                Send_Chatting(SendPacketData.m_nCommand,SendPacketData.m_SendData.toString());

                break;
            case 1969:
                //Camera Start Packet
                Send_Camera();
                break;
            default:
                break;
        }
    }
    /**
     * Builds the announcement that run sends once after connecting. Its command bytes go low byte
     * first: 3879 gives 39 then 15, since 15 × 256 + 39 = 3879.
     */
    private void Send_Streaming_Server_Connect_OK(int nCommand, Object Body) {
        try {
            //reserved field
            dataOutputStream.writeByte(0);
            dataOutputStream.writeByte(0);

            //Command field
            dataOutputStream.writeByte( nCommand % 256 );
            dataOutputStream.writeByte( nCommand / 256 );

            //Body Size field
            dataOutputStream.writeByte( 16 );
            dataOutputStream.writeByte( 0 );

            // Status Level(1)
            if( MyApplication.getInstance().m_bMobile_Sound == true) {
                dataOutputStream.writeByte(1);
            }
            else
                {
                dataOutputStream.writeByte(0);
            }

            //Padding(1)
            dataOutputStream.writeByte(0);

            //MAC Address
            String strMacAddress = MyApplication.getInstance().m_strMacAddress;
            // The MAC string's bytes in the platform default charset go out as they are and are
            // padded with zeros up to 12; a string of 12 bytes or more makes the pad loop run zero
            // times.
            byte[] arrMacAddress = strMacAddress.getBytes();
            dataOutputStream.write(arrMacAddress, 0, arrMacAddress.length);

            //Mac OverByte FILL
            for (int i = 0; i < 12-arrMacAddress.length; i++)
                dataOutputStream.writeByte(0);

            // Room Number (4)
            int nRoomNumber = Integer.parseInt(Body.toString()) ;
            // The room number bytes come from Packets.intTobyte in little-endian order, matching
            // the low-byte-first header fields.
            byte[] arrBuffer = Packets.intTobyte(nRoomNumber, ByteOrder.LITTLE_ENDIAN);
            dataOutputStream.write(arrBuffer, 0, arrBuffer.length);

            dataOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes a chat packet with a fixed 256-byte body; 1927 goes out as 135 then 7, because 7 ×
     * 256 + 135 = 1927.
     */
    public  void Send_Chatting(int nCommand, String strMsg) {
        try {
            //reserved field
            dataOutputStream.writeByte(0);
            dataOutputStream.writeByte(0);

            //Command field
            dataOutputStream.writeByte( nCommand % 256 );
            dataOutputStream.writeByte( nCommand / 256 );

            //Body Size field
            dataOutputStream.writeByte( 0 );
            dataOutputStream.writeByte( 1 );

            //reserved field
            dataOutputStream.writeByte(0);
            dataOutputStream.writeByte(0);

            //Body data
            // The body is cut at 256 bytes, the size declared above.
            byte[] arrBuffer = strMsg.getBytes( "EUC-KR" );
            dataOutputStream.write(arrBuffer, 0, Math.min(arrBuffer.length, 256));

            // Fill the body up to 256 bytes
            for( int i = 0 ; i < 256 - arrBuffer.length ; i++ )
                dataOutputStream.writeByte( 0 );

            dataOutputStream.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * A header-only camera start request: 0xB1, 0x07 decodes to 177 + 7 × 256 = 1969, the command
     * run queues and Send_Message routes here, with a body size of 0.
     */
    public  void Send_Camera() {
        try {
            //reserved field
            dataOutputStream.writeByte(0);
            dataOutputStream.writeByte(0);

            //Command field
            dataOutputStream.writeByte( 0xB1 );
            dataOutputStream.writeByte( 0x07 );

            //Body Size field
            dataOutputStream.writeByte( 0x00 );
            dataOutputStream.writeByte( 0x00 );

            //reserved field
            dataOutputStream.writeByte(0);
            dataOutputStream.writeByte(0);

            dataOutputStream.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects to the server and processes received packets until stopped.
     */
    public void run() throws IOException {
        // Set again here, so a client stopped by stopClient can be run once more on a new socket.
        mRun = true;


        // Parser state kept across passes: bHeader marks a header whose body is still awaited,
        // with nCommand and nBodyLen taken from that header.
        int nCommand = 0;
        int nBodyLen = 0;
        boolean bHeader = false;
        boolean bComplete = false;
        int nDataExist = 0;
        int nNowLen = 0;

        boolean bConnect = false;
        // Each attempt builds a new Socket with a 3000 ms connect timeout, so two failed tries can
        // take about 6 seconds before status 200 is reported.
        bConnect = IsSocketConnectCheck( m_strServerIP , m_nPort );
        // retry the connection once
        if( bConnect == false ) {
            bConnect = IsSocketConnectCheck( m_strServerIP , m_nPort );
        }

        if( bConnect == true ) {
            try {
                System.out.println("socket is " + m_Socket );
                m_Socket.setReceiveBufferSize( 40000 );
                // The loop's end-of-stream check waits at most 1 ms for a byte.
                m_Socket.setSoTimeout( 1 );
                inputStream = new BufferedInputStream(m_Socket.getInputStream());
                System.out.println("inputStream is " + inputStream);
                dataInputStream = new DataInputStream(inputStream);

                outputStream = m_Socket.getOutputStream();
                System.out.println("ouputStream is : " + outputStream);
                dataOutputStream = new DataOutputStream(outputStream);


            } catch (UnknownHostException e) {
                e.printStackTrace();
                onProgressUpdateForAsyncTask.onUpdate( 200 , "" );
                return;
            } catch (IOException e) {
                e.printStackTrace();
                onProgressUpdateForAsyncTask.onUpdate( 200 , "" );
                return;
            }
            
            try {
                // The announcement goes out half a second after the streams are ready; an
                // interrupt only cuts the wait short.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Announces the client with the application's connect code as the room number, then
            // queues the camera start request so that the loop's first pass sends it.
            Send_Streaming_Server_Connect_OK( 3879, MyApplication.getInstance().m_strConnectCode );
            
            m_SendData_Queue.add( new PacketData(1969,"") );


            // The app-wide camera view flag is set to 1 before status 100 is reported.
            MyApplication.getInstance().m_nCameraView = 1;


            onProgressUpdateForAsyncTask.onUpdate( 100 , MyApplication.getInstance().m_strConnectCode );

            while (mRun) {
                try {

                    if (m_Socket != null && m_Socket.isConnected()) {
                        // Each pass hands at most one queued packet to Send_Message.
                        Object sendData = m_SendData_Queue.poll();
                        if (sendData != null)
                            Send_Message((PacketData) sendData);

                        // With nothing buffered, a one-byte read tells a closed connection (-1) from
                        // a quiet one (timeout); a byte read is put back.
                        if (dataInputStream.available() == 0) {
                            dataInputStream.mark(1);
                            try {
                                if (dataInputStream.read() < 0)
                                    throw new EOFException();
                                dataInputStream.reset();
                            } catch (SocketTimeoutException e) {
                            }
                        }

                        // A header is parsed only once all 8 bytes are buffered, so it is never
                        // split across passes; the first reserved pair is read as a single short
                        // because its value is discarded.
                        if (bHeader == false && dataInputStream.available() >= 8) {
                            int nReserved = dataInputStream.readUnsignedShort();

                            nCommand = dataInputStream.readUnsignedByte();
                            nCommand += dataInputStream.readUnsignedByte() * 256;

                            // The body size is low byte first: bytes 0x10, 0x00 give 16 + 0 × 256
                            // = 16.
                            nBodyLen = dataInputStream.readUnsignedByte();
                            nBodyLen += dataInputStream.readUnsignedByte() * 256;

                            nReserved = dataInputStream.readUnsignedByte();
                            nReserved += dataInputStream.readUnsignedByte() * 256;

                            bHeader = true;
                            bComplete = false;
                            nNowLen = 0;


                        }

                        if (bHeader == true) {

                            // The body is not read until all nBodyLen bytes are available; until
                            // then each pass only checks again and moves on.
                            if (bComplete == false) {
                                nDataExist = dataInputStream.available();

                                if (nDataExist < nBodyLen)
                                    nNowLen += nDataExist;
                                else
                                    bComplete = true;
                            }

                            // The parser state is reset before dispatch, so the following pass
                            // starts by looking for a new header.
                            if (bComplete == true) {
                                bHeader = false;
                                bComplete = false;
                                nNowLen = 0;


                                switch (nCommand) {
                                    case 1890:
                                        if( nBodyLen > 0 ) {
                                            byte[] buffer = new byte[nBodyLen];
                                            dataInputStream.read(buffer, 0, buffer.length);

                                            Rcv_Sound(buffer);
                                        }

                                        break;
                                    case 1936:
                                    case 1944:
                                        // Commands 1936 and 1944 report status 200 to the callback
                                        // without reading a body.
                                        onProgressUpdateForAsyncTask.onUpdate( 200 , "" );
                                        break;
                                    case 1955:
                                        if( nBodyLen > 0 ) {
                                            byte[] buffer = new byte[ nBodyLen ];
                                            dataInputStream.read( buffer , 0 , buffer.length );

                                            Rcv_Sound_Mp3( buffer );
                                        }

                                        break;
                                    case 1969:   //Camera Packet

                                        if( nBodyLen > 0 ) {
                                            byte[] buffer = new byte[ nBodyLen ];
                                            dataInputStream.read( buffer , 0 , buffer.length );

                                            Rcv_CameraData( buffer );
                                        }

                                        break;
                                    default:
                                        Log.d( "Agent Sound" , String.format( "Command : %d , Body : %d" , nCommand , nBodyLen ) );
                                        // An unknown command has its body read and thrown away, so
                                        // the next read starts at the following header.
                                        if( nBodyLen > 0 && dataInputStream.available() >= nBodyLen) {
                                            byte[] buffer = new byte[ nBodyLen ];
                                            dataInputStream.read( buffer , 0 , buffer.length );
                                        }
                                        break;
                                }

                                nCommand = 0;
                            }
                        }

                        try {
                            // Paces the loop at one pass about every 5 ms, plus up to 1 ms of read
                            // wait; since each pass sends one packet, ten queued packets take
                            // about ten passes.
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        
                    } else {
                        // Only stopClient clears m_Socket, and it clears mRun too, so this is
                        // reported once.
                        onProgressUpdateForAsyncTask.onUpdate( 200 , "" );
                    }

                }
                catch (UnknownHostException e) {
                    e.printStackTrace();
                    // stopClient also ends the loop, and takes the lock that guards m_Socket.
                    stopClient();

                    onProgressUpdateForAsyncTask.onUpdate( 200 , "" );
                } catch (IOException e) {
                    e.printStackTrace();
                    // stopClient also ends the loop, and takes the lock that guards m_Socket.
                    stopClient();

                    onProgressUpdateForAsyncTask.onUpdate( 200 , "" );
                }
            }


            // Closes the socket, if still open, under the same lock as a stop from another thread.
            stopClient();

        } else {
            onProgressUpdateForAsyncTask.onUpdate( 200 , "" );
        }
    }
    /**
     * Reads and discards a 20-byte block, waiting until all 20 bytes arrive; any read error is
     * ignored.
     */
    private void Rcv_Auth(int nCommand) {
        try {
            Log.d("Rcv_Auth","insert");
            byte []buffer_mempwd = new byte[20];
            dataInputStream.readFully( buffer_mempwd );
        } catch (IOException e) {

        }
    }

    /**
     * Receives the complete 1890 body from run, and the bytes go no further.
     */
    private void Rcv_Sound(byte[] buffer) {
    }
    /**
     * Passes the 1955 body unchanged to the application-wide sound queue.
     */
    private void Rcv_Sound_Mp3(byte[] buffer) {

        MyApplication.getInstance().m_SoundData_Queue.add( buffer );
    }

    /**
     * Decodes a 1969 body as an image; BitmapFactory returns null for data it cannot decode, and
     * such a frame is dropped.
     */
    private void Rcv_CameraData(byte[] buffer_camera) {
        Log.d( "Agent Camera" , String.format( "Rcv_CameraData : %d" , buffer_camera.length ));
        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer_camera, 0, buffer_camera.length );
        if( bitmap != null )
        MyApplication.getInstance().m_CameraData_Queue.add(bitmap);
    }

    /**
     * Returns true only when connect completes within 3000 ms; either way, m_Socket is left
     * pointing at the socket made here.
     */
    private boolean IsSocketConnectCheck(String strIP, int nPort) {
        boolean bConnect = false;
        try {
            SocketAddress socketAddress = new InetSocketAddress(strIP, nPort);
            m_Socket = new Socket();

            m_Socket.connect(socketAddress, 3000 );

            System.out.printf( "AgentSocketClient Screeb Connect OK : %s:%d",strIP,nPort );

            bConnect = true;

        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bConnect;
    }

    /**
     * Synchronized, so a stop from another thread and run's own stop do not both close the socket:
     * the second call finds m_Socket null. mRun is cleared first, so the loop exits on its next
     * check.
     */
    public synchronized void stopClient() {
        mRun = false;

       if( m_Socket != null ) {

            try {
                m_Socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            m_Socket = null ;
        }
    }




    /**
     * Replaces any pending task with one that first fires after 5000 ms and cancels itself there,
     * so despite the 5000 ms period it runs once.
     */
    private void startTimerTask() {

        // stop the timer, if it's not already null
        stopTimerTask();
        timerTask = new TimerTask() {
            int count = 60;

            @Override
            public void run() {
                stopTimerTask();
            }
        };


        timer.schedule(timerTask, 5000, 5000);
    }

    private void stopTimerTask() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }
    /**
     * Created with each instance, so the Timer's background thread starts when the client is
     * constructed.
     */
    Timer timer = new Timer();
    TimerTask timerTask;
}
