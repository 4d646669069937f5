/*
 * Requests for the stream returned by get_os_Q. Each factory method builds an anonymous subclass
 * that overrides BuildRequest and onRequest. Login sends user, client and instrument-policy ids
 * with a watchword, then marks the captured QuotationClient authenticated and stores a session id
 * or parses the whole node. The heartbeat builds and writes its packet itself instead of calling
 * the base onRequest. The instrument update only logs its outcome.
 */
package com.zenviro.trader.com.request;

import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.ComunicationObject;
import com.zenviro.trader.com.PacketBuilder;
import com.zenviro.trader.com.result.ErrorResult;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.com.util.SignalHelper;
import com.zenviro.trader.com.util.XmlElementHelper;
import com.zenviro.trader.message.LoginInfo;
import com.zenviro.trader.message.MessagePackable;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.QuotationClient;
import com.zenviro.trader.tcp.ConnectionException;

import java.io.OutputStream;

import nu.xom.Element;

import org.w3c.dom.Node;

public class QuotationServerRequest extends BRequest {
    private static final String TAG = "QuotationServerRequest";
    public static final HeartbeatRequest.Helper HeartbeatHelper = HeartbeatRequest.Helper.GetNew();
    MessagePackable mSampleInfo;

    public QuotationServerRequest(OutputStream os, MessagePackable info) {
        // Unlike the other requests, this passes true as a third base-constructor argument, and
        // every factory below passes null as info, so any result state goes to the captured
        // QuotationClient instead.
        super(os, info, true);
    }

    @Override
    public void onRequest() throws ConnectionException {
        super.onRequest();
    }

    @Override
    public ComunicationObject BuildRequest() {
        return super.BuildRequest();
    }

    // ////////////////////subclass for QuotationServerRequest..........
    public static QuotationServerRequest loginForQuotationServer(LoginInfo loginInfo,
            final QuotationClient quotationClientInfo) {

        // The stream is fetched when the factory runs, not when the request is sent, so the
        // request writes to whichever stream get_os_Q returned at creation.
        OutputStream resultOs = TraderApplication.getTrader().getTcpClient().get_os_Q();

        QuotationServerRequest ret = new QuotationServerRequest(resultOs, null) {

            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();

                try {
                    Node node = getResultNode();
                    // A failed login is only logged; no exception is raised and setAuthenticated
                    // is not called, so callers must check the client's state rather than wait for
                    // an exception.
                    if (node == null || ErrorResult.isErrorNode(node)) {
                        Log.e(TAG, "loginForQuotationServer Failed!");
                    } else {
                        // The flag is set before the session is read, so it stays true even if a
                        // later line throws and the call ends in a wrapped ConnectionException.
                        quotationClientInfo.setAuthenticated(true);

                        // A non-empty Session child is taken as the session id; an empty or
                        // missing one sends the whole node to the client's own parser instead.
                        String session = MyDom.getString(getResultNode(node, "Session"));
                        if (!MyStringHelper.isNullOrEmpty(session)) {
                            quotationClientInfo.setSessionId(session);
                        } else {
                            quotationClientInfo.parserXml(node);
                        }
                        Log.d(TAG, "loginForQuotationServer Success");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "GetTopListByLoginName", e);
                    throw new ConnectionException(e);
                }
            }

            @Override
            public ComunicationObject BuildRequest() {
                methods = "Login";
                arguments = new Element("Arguments");

                arguments.appendChild(XmlElementHelper.create("userId", quotationClientInfo
                        .getUserId().toString()));

                arguments.appendChild(XmlElementHelper.create("clientId", quotationClientInfo
                        .getClientId().toString()));

                arguments.appendChild(XmlElementHelper.create("appType", "10"));

                arguments.appendChild(XmlElementHelper.create("watchword", quotationClientInfo
                        .PopWatchWord()));

                arguments.appendChild(XmlElementHelper.create("instrumentAndQuotePolicyIDs",
                        quotationClientInfo.getInstrumentQuotePolicyIDArray()));
                arguments.appendChild(XmlElementHelper.create("containsMilSInQuotationTime",
                        "false"));

                return super.BuildRequest();
            }
        };

        return ret;
    }

    /**
     * Heartbeat sent to the quotation server.
     */
    public static QuotationServerRequest createQuotationHeartbeatRequest() {
        OutputStream resultOs = TraderApplication.getTrader().getTcpClient().get_os_Q();

        QuotationServerRequest ret = new QuotationServerRequest(resultOs, null) {

            @Override
            public void onRequest() throws ConnectionException {
                try {
                    // The heartbeat does not call super.onRequest(): it builds the command,
                    // registers a signal for its invoke id, packs the command through
                    // PacketBuilder.Build with (byte) 2 and writes it, and reads no result node.
                    ComunicationObject command = BuildRequest();
                    // A null command ends the heartbeat quietly without writing anything.
                    if (command == null) {
                        Log.d(TAG, "QuotationHeartbeatRequest :command == null -> request end.");
                        return;
                    }
                    String invokeId = command.getInvokeID();
                    // The signal for this invoke id is registered before the packet is written.
                    signal = SignalHelper.Add(invokeId);

                    byte[] packet = PacketBuilder.Build(command, (byte) 2);

                    // The log reads bytes 0 to 5 directly, so a packet shorter than six bytes
                    // throws ArrayIndexOutOfBoundsException, which the catch below wraps in a
                    // ConnectionException.
                    Log.i(TAG, "QuotationHeartbeatRequest packet.length =" + packet.length
                            + " packet = [" + packet[0] + "," + packet[1] + "," + packet[2] + ","
                            + packet[3] + "," + packet[4] + "," + packet[5] + "]");
                    // Writing and flushing while holding the stream's lock keeps this packet from
                    // interleaving with other writers that lock the same stream.
                    synchronized (stream) {
                        stream.write(packet);
                        stream.flush();
                    }
                    Log.d(TAG, "QuotationHeartbeatRequest end.");
                } catch (Exception e) {
                    throw new ConnectionException("QuotationHeartbeatRequest.onRequest()", e);
                }
            }

            @Override
            public ComunicationObject BuildRequest() {
                // methods is set to null and arguments is not touched; the null check in onRequest
                // covers a base builder that returns no command.
                methods = null;
                return super.BuildRequest();
            }
        };
        return ret;
    }

    public static QuotationServerRequest createUpdateInstrumentRequest(
            final QuotationClient quotationClientInfo) {

        OutputStream resultOs = TraderApplication.getTrader().getTcpClient().get_os_Q();

        QuotationServerRequest ret = new QuotationServerRequest(resultOs, null) {

            @Override
            public void onRequest() throws ConnectionException {
                super.onRequest();

                try {
                    Node node = getResultNode();
                    // As with login, failure is only logged, and neither outcome changes any
                    // state.
                    if (node == null || ErrorResult.isErrorNode(node)) {
                        Log.e(TAG, "QuotationServer UpdateInstrument Failed!");
                    } else {
                        Log.d(TAG, "QuotationServer UpdateInstrument Success");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "QuotationServer UpdateInstrument", e);
                    throw new ConnectionException(e);
                }
            }

            @Override
            public ComunicationObject BuildRequest() {
                methods = "UpdateInstrumentForQuotation";
                arguments = new Element("Arguments");
                arguments.appendChild(XmlElementHelper.create("InstrumentQuotePolicyIdArray",
                        quotationClientInfo.getInstrumentQuotePolicyIDArray()));

                arguments.appendChild(XmlElementHelper.create("userId", quotationClientInfo
                        .getUserId().toString()));
                return super.BuildRequest();
            }
        };

        return ret;
    }
}
