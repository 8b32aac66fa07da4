/*
 * Builds the UI-side response tables. registerHandlers hands registerAll to the TaskDispatcher
 * executor. registerAll then passes each response class to registerClass, either with a handler or
 * with null so that only the class and extra code are recorded. Several handler instances are
 * shared across many classes, and plugin response classes from PluginRegistry are added partway
 * through. The tables fill asynchronously, so lookups made before the task finishes find nothing.
 */
package com.netease.nimlib.response;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.biz.response.msg.DeleteSelfPacket;
import com.netease.nimlib.biz.response.sync.BroadcastListResponse;
import com.netease.nimlib.response.type6.LongResponse;
import com.netease.nimlib.biz.response.auth.BufferLongResponse109;
import com.netease.nimlib.biz.response.auth.BufferLongResponse115;
import com.netease.nimlib.biz.response.auth.BufferResponse110;
import com.netease.nimlib.biz.response.auth.ListLongResponse8;
import com.netease.nimlib.biz.response.auth.ListResponse16;
import com.netease.nimlib.biz.response.auth.ListResponse7;
import com.netease.nimlib.biz.response.auth.LongResponse10;
import com.netease.nimlib.biz.response.auth.LongResponse15;
import com.netease.nimlib.biz.response.auth.StringBooleanResponse103;
import com.netease.nimlib.biz.response.auth.StringBooleanResponse105;
import com.netease.nimlib.plugin.PluginRegistry;
import com.netease.nimlib.biz.TaskDispatcher;
import com.netease.nimlib.protocol.handler.clock.ClockHandler;
import com.netease.nimlib.protocol.handler.clock.CounterRecordHandler;
import com.netease.nimlib.protocol.handler.clock.IndexHandler;
import com.netease.nimlib.protocol.handler.clock.PayloadHandler;
import com.netease.nimlib.protocol.handler.clock.TimeValueHandler;
import com.netease.nimlib.biz.handler.passthrough.PassthroughMsgHandler;
import com.netease.nimlib.biz.handler.robot.RobotChangedHandler;
import com.netease.nimlib.biz.handler.msg.BroadcastMessageHandler;
import com.netease.nimlib.biz.handler.msg.MsgStatusHandler;
import com.netease.nimlib.biz.handler.msg.HistoryMsgResponseHandler;
import com.netease.nimlib.biz.handler.msg.MessageReceiptHandler;
import com.netease.nimlib.protocol.handler.packet.TeamMsgAckHandler;
import com.netease.nimlib.biz.handler.msg.MsgDeleteSelfHandler;
import com.netease.nimlib.biz.handler.sync.RoamingMessageHandler;
import com.netease.nimlib.biz.handler.sync.SyncRoamMsgHasMoreResponseHandler;
import com.netease.nimlib.biz.handler.sync.SyncRoamMsgResponseHandler;
import com.netease.nimlib.biz.handler.friend.FriendSyncHandler;
import com.netease.nimlib.packet.body.AckInfoTextBody;
import com.netease.nimlib.packet.body.ConditionalPayloadBody;
import com.netease.nimlib.packet.body.FlagPayloadBody;
import com.netease.nimlib.packet.body.IdSetBody;
import com.netease.nimlib.packet.body.LongAndListBody;
import com.netease.nimlib.packet.body.LongListBody;
import com.netease.nimlib.packet.body.LongValueBody;
import com.netease.nimlib.packet.body.ObjectListBody;
import com.netease.nimlib.packet.body.ObjectPayloadBody;
import com.netease.nimlib.packet.body.OptionalPayloadBody;
import com.netease.nimlib.packet.body.PlainPayloadBody;
import com.netease.nimlib.packet.body.SequenceListBody;
import com.netease.nimlib.packet.body.SessionInfoBody;
import com.netease.nimlib.packet.body.SinglePayloadBody;
import com.netease.nimlib.packet.body.TeamMsgAckInfoListBody;
import com.netease.nimlib.packet.body.TeamMsgAckListBody;
import com.netease.nimlib.packet.body.TimedListBody;
import com.netease.nimlib.response.type12.NamedByteResponse;
import com.netease.nimlib.response.type12.TimedListResponse;
import com.netease.nimlib.packet.response.ClockResponse;
import com.netease.nimlib.packet.response.CodeResponse;
import com.netease.nimlib.packet.response.CounterResponse;
import com.netease.nimlib.packet.response.EntriesResponse;
import com.netease.nimlib.packet.response.FlaggedListResponse;
import com.netease.nimlib.packet.response.HeaderBodyResponse;
import com.netease.nimlib.packet.response.KeyNoticeAckResponse;
import com.netease.nimlib.packet.response.KeyNoticeResponse;
import com.netease.nimlib.packet.response.KeyedNoticeResponse;
import com.netease.nimlib.packet.response.OffsetResponse;
import com.netease.nimlib.packet.response.PacketPairResponse;
import com.netease.nimlib.packet.response.PayloadListResponse;
import com.netease.nimlib.packet.response.PayloadResponse;
import com.netease.nimlib.packet.response.RecordResponse;
import com.netease.nimlib.packet.response.RevisionResponse;
import com.netease.nimlib.packet.response.SinglePayloadResponse;
import com.netease.nimlib.packet.response.TickResponse;
import com.netease.nimlib.packet.response.TimedRecordResponse;
import com.netease.nimlib.packet.response.TimestampResponse;
import com.netease.nimlib.packet.response.ValueListResponse;
import com.netease.nimlib.protocol.frame.one.SessionFrameOne;
import com.netease.nimlib.protocol.frame.one.SessionFrameTwo;
import com.netease.nimlib.response.type14.AltBodyResponse;
import com.netease.nimlib.response.type14.BodyResponse;
import com.netease.nimlib.response.type14.SimpleListResponse;
import com.netease.nimlib.response.type14.WrappedListResponse;
import com.netease.nimlib.response.type6.ListResponse;
import com.netease.nimlib.response.type6.LogConfigResponse;
import com.netease.nimlib.response.type6.NamedTimestampResponse;
import com.netease.nimlib.protocol.frame.three.BodyPacketB;
import com.netease.nimlib.protocol.frame.three.BodyPacketL;
import com.netease.nimlib.protocol.frame.three.BodyPacketS;
import com.netease.nimlib.protocol.frame.three.BodyPacketT;
import com.netease.nimlib.protocol.frame.three.HeaderEntriesPacket;
import com.netease.nimlib.protocol.frame.three.ItemPacketsN;
import com.netease.nimlib.protocol.frame.three.ListFlagPacket;
import com.netease.nimlib.protocol.frame.three.ListPacket;
import com.netease.nimlib.protocol.frame.three.NameDetailPacket;
import com.netease.nimlib.protocol.frame.three.RecordsTotalPacket;
import com.netease.nimlib.protocol.frame.three.SessionInfoPacket;
import com.netease.nimlib.protocol.frame.three.TimePacketO;
import com.netease.nimlib.protocol.frame.three.TimestampPacket;
import com.netease.nimlib.protocol.frame.three.TitleInfoExtPacket;
import com.netease.nimlib.protocol.frame.three.TitleInfoPacket;
import com.netease.nimlib.response.type4.BodyTimestampResponse;
import com.netease.nimlib.response.type4.ConfigResponse;
import com.netease.nimlib.response.type4.ContactsResponse;
import com.netease.nimlib.response.type4.EntryListResponse;
import com.netease.nimlib.response.type4.IndexSortedListResponse;
import com.netease.nimlib.response.type4.MapResponse;
import com.netease.nimlib.response.type4.MemberListResponse;
import com.netease.nimlib.response.type4.RecordListResponse;
import com.netease.nimlib.response.type4.TimeSortedListResponse;
import com.netease.nimlib.protocol.frame.two.ItemListResponse;
import com.netease.nimlib.push.link.handler.FlagResponseHandler;
import com.netease.nimlib.push.link.handler.SimpleResponseHandler;
import com.netease.nimlib.push.link.handler.ToggleResponseHandler;
import com.netease.nimlib.push.link.response.FlagResponse;
import com.netease.nimlib.push.link.response.SimpleResponse;
import com.netease.nimlib.push.link.response.ToggleResponse;

import java.util.Map;
import java.util.Set;

/**
 * Package-private; outside this package it is reached only through
 * ResponseFactory.getInstance(false).
 */
class ResponseFactoryUi extends ResponseFactory {

    // ========================获取归属于UI SDK的ResponseFactory================================//

    public static class SingletonHolder {

        /**
         * Building the instance queues registration and returns at once, before any class is
         * registered.
         */
        static ResponseFactoryUi INSTANCE = new ResponseFactoryUi();
    }
    /**
     * Runs on the executor thread. Order matters because a later registerClass call on the same
     * key replaces the earlier class, extra code and, when non-null, handler.
     */
    final void registerAll() {
        // Same FlagResponse class as the local factory, but built with false. Packets routed
        // through the UI factory get this instance from getHandler.
        registerClass(FlagResponse.class, new FlagResponseHandler(false));

        // Each of these five classes gets its own handler instance, created once and kept for the
        // life of the singleton.
        registerClass(TimeSortedListResponse.class, new RoamingMessageHandler());
        registerClass(EntryListResponse.class, new SyncRoamMsgHasMoreResponseHandler());
        registerClass(ItemListResponse.class, new FriendSyncHandler());
        registerClass(ToggleResponse.class, new ToggleResponseHandler(false));
        registerClass(SimpleResponse.class, new SimpleResponseHandler(false));

        registerClass(ItemPacketsN.class, new HistoryMsgResponseHandler());

        // A response whose handler this build lacks (README) is registered with a null handler:
        // it is parsed, and a request it answers gets the reply's code.
        registerClass(BodyResponse.class, null);
        // A null handler adds no handler entry. If an earlier class put a handler under the same
        // key, that handler stays while the response class is replaced.
        registerClass(AltBodyResponse.class, null);
        registerClass(WrappedListResponse.class, null);
        registerClass(SimpleListResponse.class, null);
        // Written out in full because three different ItemListResponse classes are registered in
        // this method; the imported one is from protocol.frame.two.
        registerClass(com.netease.nimlib.response.type14.ItemListResponse.class, null);

        registerClass(MapResponse.class, null);
        registerClass(SessionInfoPacket.class, null);

        registerClass(BodyPacketT.class, null);

        registerClass(BodyPacketS.class, null);

        registerClass(IndexSortedListResponse.class, null);

        // Only the first of these four body classes gets a handler, so getHandler returns null for
        // the keys of the other three.
        registerClass(TeamMsgAckInfoListBody.class, new TeamMsgAckHandler());
        registerClass(IdSetBody.class, null);
        registerClass(TeamMsgAckListBody.class, null);
        registerClass(AckInfoTextBody.class, null);

        // One instance serves both classes, so any state it keeps is shared by their responses.
        // The same holds for every shared handler below.
        BroadcastMessageHandler broadcastHandler = new BroadcastMessageHandler();
        registerClass(BodyPacketB.class, broadcastHandler);
        registerClass(BroadcastListResponse.class, broadcastHandler);

        // Three packet classes route to this single instance.
        MessageReceiptHandler receiptHandler = new MessageReceiptHandler();
        registerClass(TimePacketO.class, receiptHandler);
        registerClass(NameDetailPacket.class, receiptHandler);
        registerClass(RecordsTotalPacket.class, receiptHandler);

        registerClass(BodyPacketL.class, null);
        registerClass(ListFlagPacket.class, null);

        registerClass(OptionalPayloadBody.class, null);
        registerClass(LongAndListBody.class, null);
        registerClass(TimedListBody.class, null);
        registerClass(LongListBody.class, null);
        registerClass(SinglePayloadBody.class, null);
        registerClass(SequenceListBody.class, null);
        registerClass(SessionInfoBody.class, null);
        registerClass(ConditionalPayloadBody.class, null);
        registerClass(ObjectPayloadBody.class, null);

        registerClass(PlainPayloadBody.class, null);
        registerClass(LongValueBody.class, null);
        registerClass(FlagPayloadBody.class, null);
        registerClass(ObjectListBody.class, null);

        // Only ListPacket uses this instance.
        MsgStatusHandler groupHandleflag = new MsgStatusHandler();
        registerClass(ListPacket.class, groupHandleflag);

        registerClass(ListResponse.class, null);
        registerClass(LogConfigResponse.class, null);

        registerClass(NamedByteResponse.class, null);
        registerClass(TimedListResponse.class, null);
        registerClass(com.netease.nimlib.response.type12.BodyResponse.class, null);

        registerClass(ListResponse7.class, null);
        registerClass(ListLongResponse8.class, null);
        registerClass(ListResponse16.class, null);
        registerClass(BufferResponse110.class, null);

        registerClass(LongResponse10.class, null);
        registerClass(LongResponse15.class, null);
        registerClass(StringBooleanResponse103.class, null);
        registerClass(StringBooleanResponse105.class, null);
        registerClass(BufferLongResponse109.class, null);
        registerClass(BufferLongResponse115.class, null);
        registerClass(BodyTimestampResponse.class, null);
        registerClass(ConfigResponse.class, null);

        registerClass(MemberListResponse.class, new RobotChangedHandler());
        // Written out in full to keep it apart from the type14 and type12 BodyResponse classes
        // above.
        registerClass(com.netease.nimlib.response.type6.BodyResponse.class, null);
        registerClass(NamedTimestampResponse.class, null);
        // 注册插件

        Set<Map.Entry> entries = (Set<Map.Entry>) PluginRegistry.getInstance().getResponseHandlers().entrySet();

        for (Map.Entry entry : entries) {
            registerClass((Class) entry.getKey(), (ResponseHandler) entry.getValue());
        }

        // Registered after the plugins, so each class from here on replaces a plugin's class on a
        // shared key, and also the plugin's handler where a non-null one is given.
        registerClass(LongResponse.class, null);

        registerClass(HeaderEntriesPacket.class, null);
        registerClass(TitleInfoPacket.class, null);

        registerClass(TitleInfoExtPacket.class, null);

        PassthroughMsgHandler passHandler = new PassthroughMsgHandler();

        // Both session frame classes share one handler instance.
        registerClass(SessionFrameOne.class,passHandler);
        registerClass(SessionFrameTwo.class,passHandler);

        MsgDeleteSelfHandler unReadCountHandler = new MsgDeleteSelfHandler();
        // Three classes map to this same instance in the handlers table.
        registerClass(TimestampPacket.class,unReadCountHandler);
        registerClass(DeleteSelfPacket.class, unReadCountHandler);
        registerClass(RecordListResponse.class,unReadCountHandler);

        IndexHandler index = new IndexHandler();
        // Two classes share one index handler.
        registerClass(EntriesResponse.class,index);
        registerClass(com.netease.nimlib.packet.response.ItemListResponse.class,index);

        ClockHandler clockResponse = new ClockHandler();
        // Five response classes map to one clock handler instance.
        registerClass(ClockResponse.class,clockResponse);
        registerClass(OffsetResponse.class,clockResponse);
        registerClass(PacketPairResponse.class,clockResponse);
        registerClass(HeaderBodyResponse.class,clockResponse);
        registerClass(ValueListResponse.class,clockResponse);

        PayloadHandler payloadResponse = new PayloadHandler();
        // Four payload classes share this instance.
        registerClass(PayloadResponse.class,payloadResponse);
        registerClass(CodeResponse.class,payloadResponse);
        registerClass(SinglePayloadResponse.class,payloadResponse);
        registerClass(PayloadListResponse.class,payloadResponse);

        TimeValueHandler timeValueResponse = new TimeValueHandler();
        // Seven classes share one time-value handler, the largest group in this method.
        registerClass(TimestampResponse.class,timeValueResponse);
        registerClass(RevisionResponse.class,timeValueResponse);
        registerClass(TickResponse.class,timeValueResponse);
        registerClass(KeyNoticeResponse.class,timeValueResponse);
        registerClass(KeyNoticeAckResponse.class,timeValueResponse);
        registerClass(KeyedNoticeResponse.class,timeValueResponse);
        registerClass(FlaggedListResponse.class,timeValueResponse);

        CounterRecordHandler counterRecordHandler = new CounterRecordHandler();
        // Three record classes route to one counter handler.
        registerClass(RecordResponse.class,counterRecordHandler);
        registerClass(CounterResponse.class,counterRecordHandler);
        registerClass(TimedRecordResponse.class,counterRecordHandler);

        // A fresh instance, not shared with the SyncRoamMsgHasMoreResponseHandler registered for
        // EntryListResponse.
        registerClass(ContactsResponse.class, new SyncRoamMsgResponseHandler());

        // Logged only if every call above returned normally. An exception such as a
        // NumberFormatException from a malformed code ends the task earlier and leaves later
        // classes unregistered.
        Logger.info("ResponseFactoryUI register handlers done");
    }

    // Registration runs on the dispatcher's executor, not in the constructor's thread.
    @Override
    protected void registerHandlers() {
        // The Runnable runs later on the executor, so getInstance(false) can return a factory
        // whose tables are still empty. Until registerAll finishes, isRegistered is false and
        // getHandler returns null for every packet.
        TaskDispatcher.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                registerAll();
            }
        });
    }
}
