package com.netease.nimlib.response;

import com.netease.nimlib.extra.response.LegacyResponse;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.plugin.PluginRegistry;
import com.netease.nimlib.biz.TaskDispatcher;
import com.netease.nimlib.protocol.handler.body.ConditionalHandler;
import com.netease.nimlib.protocol.handler.body.FlagPayloadHandler;
import com.netease.nimlib.protocol.handler.body.LongAndListHandler;
import com.netease.nimlib.protocol.handler.body.LongListHandler;
import com.netease.nimlib.protocol.handler.body.LongValueHandler;
import com.netease.nimlib.protocol.handler.body.ObjectListBodyHandler;
import com.netease.nimlib.protocol.handler.body.ObjectPayloadHandler;
import com.netease.nimlib.protocol.handler.body.OptionalPayloadHandler;
import com.netease.nimlib.protocol.handler.body.SessionInfoBodyHandler;
import com.netease.nimlib.protocol.handler.body.SinglePayloadHandler;
import com.netease.nimlib.protocol.handler.body.TimedBodyHandler;
import com.netease.nimlib.protocol.handler.body.TimedListHandler;
import com.netease.nimlib.protocol.handler.body.TokenBodyHandler;
import com.netease.nimlib.protocol.handler.bytes.BytesHandler;
import com.netease.nimlib.protocol.handler.bytes.NamedBytesHandler;
import com.netease.nimlib.protocol.handler.clock.ClockHandler;
import com.netease.nimlib.protocol.handler.clock.CounterRecordHandler;
import com.netease.nimlib.protocol.handler.clock.IndexHandler;
import com.netease.nimlib.protocol.handler.clock.PayloadHandler;
import com.netease.nimlib.protocol.handler.clock.TimeValueHandler;
import com.netease.nimlib.protocol.handler.frame.PassHandler;
import com.netease.nimlib.protocol.handler.list.ListBodyHandler;
import com.netease.nimlib.protocol.handler.member.MemberListHandler;
import com.netease.nimlib.protocol.handler.misc.BodyResponseHandler;
import com.netease.nimlib.protocol.handler.misc.ItemResponseGHandler;
import com.netease.nimlib.protocol.handler.misc.ItemResponseHandler;
import com.netease.nimlib.protocol.handler.misc.ListResponseHandler;
import com.netease.nimlib.protocol.handler.misc.LogConfigHandler;
import com.netease.nimlib.protocol.handler.misc.NamedTimestampHandler;
import com.netease.nimlib.protocol.handler.misc.TimedResponseHandler;
import com.netease.nimlib.protocol.handler.misc.TimestampResponseDHandler;
import com.netease.nimlib.protocol.handler.packet.BodyPacketHandler;
import com.netease.nimlib.protocol.handler.packet.BroadcastHandler;
import com.netease.nimlib.protocol.handler.packet.CounterHandler;
import com.netease.nimlib.protocol.handler.packet.FlagHandler;
import com.netease.nimlib.protocol.handler.packet.GroupFlagHandler;
import com.netease.nimlib.protocol.handler.packet.HeaderHandler;
import com.netease.nimlib.biz.handler.msg.HistoryMsgResponseHandler;
import com.netease.nimlib.protocol.handler.packet.ReceiptHandler;
import com.netease.nimlib.protocol.handler.packet.SessionInfoHandler;
import com.netease.nimlib.protocol.handler.packet.SessionQueryHandler;
import com.netease.nimlib.protocol.handler.packet.TeamMsgAckHandler;
import com.netease.nimlib.protocol.handler.packet.TimestampHandler;
import com.netease.nimlib.protocol.handler.packet.UnreadCountHandler;
import com.netease.nimlib.protocol.handler.record.CallHandler;
import com.netease.nimlib.protocol.handler.record.ExtraPayloadGHandler;
import com.netease.nimlib.protocol.handler.record.ExtraPayloadHandler;
import com.netease.nimlib.protocol.handler.record.PcsHandler;
import com.netease.nimlib.biz.handler.sync.RoamingMessageHandler;
import com.netease.nimlib.biz.handler.sync.SyncRoamMsgHasMoreResponseHandler;
import com.netease.nimlib.biz.handler.sync.SyncRoamMsgResponseHandler;
import com.netease.nimlib.biz.handler.friend.FriendSyncHandler;
import com.netease.nimlib.packet.body.AckInfoTextBody;
import com.netease.nimlib.packet.body.ConditionalPayloadBody;
import com.netease.nimlib.protocol.response.body.ContactBody;
import com.netease.nimlib.protocol.response.body.FlagBodyR;
import com.netease.nimlib.packet.body.FlagPayloadBody;
import com.netease.nimlib.packet.body.IdSetBody;
import com.netease.nimlib.protocol.response.body.ListenerBody;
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
import com.netease.nimlib.protocol.response.body.TimedBodyV;
import com.netease.nimlib.packet.body.TimedListBody;
import com.netease.nimlib.protocol.response.body.TokenBodyS;
import com.netease.nimlib.response.type12.NamedByteResponse;
import com.netease.nimlib.protocol.response.bytes.NamedBytesA;
import com.netease.nimlib.protocol.response.bytes.NamedBytesC;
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
import com.netease.nimlib.protocol.response.list.BodyResponse;
import com.netease.nimlib.protocol.response.list.ListBodyResponse;
import com.netease.nimlib.response.type14.SimpleListResponse;
import com.netease.nimlib.response.type14.WrappedListResponse;
import com.netease.nimlib.protocol.response.misc.BodyResponseH;
import com.netease.nimlib.protocol.response.misc.ConfigListResponse;
import com.netease.nimlib.protocol.response.misc.EmptyResponse;
import com.netease.nimlib.protocol.response.misc.ItemResponseG;
import com.netease.nimlib.protocol.response.misc.ItemResponseI;
import com.netease.nimlib.response.type6.ListResponse;
import com.netease.nimlib.response.type6.LogConfigResponse;
import com.netease.nimlib.response.type6.NamedTimestampResponse;
import com.netease.nimlib.protocol.response.misc.TimedResponseF;
import com.netease.nimlib.protocol.response.misc.TimestampResponseD;
import com.netease.nimlib.protocol.response.other.UnknownResponse;
import com.netease.nimlib.protocol.response.packet.BodyPacketA;
import com.netease.nimlib.protocol.frame.three.BodyPacketB;
import com.netease.nimlib.protocol.frame.three.BodyPacketL;
import com.netease.nimlib.protocol.frame.three.BodyPacketS;
import com.netease.nimlib.protocol.frame.three.BodyPacketT;
import com.netease.nimlib.protocol.frame.three.HeaderEntriesPacket;
import com.netease.nimlib.protocol.response.packet.HistoryPacketF;
import com.netease.nimlib.protocol.frame.three.ItemPacketsN;
import com.netease.nimlib.protocol.frame.three.ListFlagPacket;
import com.netease.nimlib.protocol.frame.three.ListPacket;
import com.netease.nimlib.protocol.response.packet.ListPacketC;
import com.netease.nimlib.protocol.response.packet.ListPacketM;
import com.netease.nimlib.protocol.frame.three.NameDetailPacket;
import com.netease.nimlib.protocol.response.packet.PacketR;
import com.netease.nimlib.protocol.frame.three.RecordsTotalPacket;
import com.netease.nimlib.protocol.frame.three.SessionInfoPacket;
import com.netease.nimlib.protocol.frame.three.TimePacketO;
import com.netease.nimlib.protocol.frame.three.TimestampPacket;
import com.netease.nimlib.protocol.frame.three.TitleInfoExtPacket;
import com.netease.nimlib.protocol.frame.three.TitleInfoPacket;
import com.netease.nimlib.protocol.response.packet.TitlePacketE;
import com.netease.nimlib.protocol.response.packet.TitlePacketV;
import com.netease.nimlib.protocol.response.record.ExtraPayloadA;
import com.netease.nimlib.protocol.response.record.ExtraPayloadB;
import com.netease.nimlib.protocol.response.record.ExtraPayloadG;
import com.netease.nimlib.protocol.response.record.ListJ;
import com.netease.nimlib.protocol.response.record.ListK;
import com.netease.nimlib.protocol.response.record.ListL;
import com.netease.nimlib.protocol.response.record.RecordBase;
import com.netease.nimlib.protocol.response.record.RecordD;
import com.netease.nimlib.protocol.response.record.RecordE;
import com.netease.nimlib.protocol.response.record.RecordF;
import com.netease.nimlib.protocol.response.record.RecordH;
import com.netease.nimlib.protocol.response.record.RecordI;
import com.netease.nimlib.response.type4.BodyTimestampResponse;
import com.netease.nimlib.response.type4.ConfigResponse;
import com.netease.nimlib.response.type4.ContactsResponse;
import com.netease.nimlib.response.type4.EntryListResponse;
import com.netease.nimlib.response.type4.IndexSortedListResponse;
import com.netease.nimlib.response.type4.MapResponse;
import com.netease.nimlib.response.type4.MemberListResponse;
import com.netease.nimlib.response.type4.RecordListResponse;
import com.netease.nimlib.response.type4.TimeSortedListResponse;
import com.netease.nimlib.protocol.response.server.ItemListResponse;
import com.netease.nimlib.push.link.handler.FlagResponseHandler;
import com.netease.nimlib.push.link.handler.SimpleResponseHandler;
import com.netease.nimlib.push.link.handler.ToggleResponseHandler;
import com.netease.nimlib.push.link.response.FlagResponse;
import com.netease.nimlib.push.link.response.OtherResponse;
import com.netease.nimlib.push.link.response.SimpleResponse;
import com.netease.nimlib.push.link.response.ToggleResponse;

import java.util.Map;
import java.util.Set;

/**
 * Factory for the UI side. It registers the business response classes and their handlers, plus
 * handlers from plugins.
 */
class ResponseFactoryUi extends ResponseFactory {

    // ========================获取归属于UI SDK的ResponseFactory================================//

    public static class SingletonHolder {

        static ResponseFactoryUi INSTANCE = new ResponseFactoryUi();
    }
    final void registerAll() {
        // FlagResponse, ToggleResponse and SimpleResponse are also registered by the local
        // factory. Each factory has its own tables, so the two sets of handlers differ only by
        // their boolean flag.
        registerClass(FlagResponse.class, new FlagResponseHandler(false));

        registerClass(TimeSortedListResponse.class, new RoamingMessageHandler());
        registerClass(EntryListResponse.class, new SyncRoamMsgHasMoreResponseHandler());
        registerClass(ItemListResponse.class, new FriendSyncHandler());
        registerClass(ToggleResponse.class, new ToggleResponseHandler(false));
        registerClass(SimpleResponse.class, new SimpleResponseHandler(false));

        registerClass(HistoryPacketF.class, new TimestampHandler());
        registerClass(ItemPacketsN.class, new HistoryMsgResponseHandler());

        // One handler instance is shared by every class registered with it, so any state it keeps
        // is shared across those packet types.
        ListBodyHandler listBodyHandler = new ListBodyHandler();
        registerClass(BodyResponse.class, listBodyHandler);
        registerClass(AltBodyResponse.class, listBodyHandler);
        registerClass(WrappedListResponse.class, listBodyHandler);
        registerClass(SimpleListResponse.class, listBodyHandler);
        registerClass(ListBodyResponse.class, listBodyHandler);
        registerClass(com.netease.nimlib.protocol.response.list.ItemListResponse.class, listBodyHandler);

        SessionQueryHandler sessionQueryHandler = new SessionQueryHandler();
        registerClass(MapResponse.class, sessionQueryHandler);
        registerClass(BodyPacketA.class, sessionQueryHandler);
        registerClass(SessionInfoPacket.class, sessionQueryHandler);

        BodyPacketHandler bodyPacketHandler = new BodyPacketHandler();
        registerClass(BodyPacketT.class, bodyPacketHandler);
        registerClass(ListenerBody.class, bodyPacketHandler);

        registerClass(BodyPacketS.class, new SessionInfoHandler());

        CounterHandler counterHandler = new CounterHandler();
        registerClass(PacketR.class, counterHandler);
        registerClass(IndexSortedListResponse.class, counterHandler);

        registerClass(TeamMsgAckInfoListBody.class, new TeamMsgAckHandler());
        // A null handler registers the class so its packets can be built, but getHandler returns
        // null for those keys.
        registerClass(IdSetBody.class, null);
        registerClass(TeamMsgAckListBody.class, null);
        registerClass(AckInfoTextBody.class, null);

        BroadcastHandler broadcastHandler = new BroadcastHandler();
        registerClass(BodyPacketB.class, broadcastHandler);
        registerClass(com.netease.nimlib.protocol.response.roaming.ItemListResponse.class, broadcastHandler);

        ReceiptHandler receiptHandler = new ReceiptHandler();
        registerClass(TimePacketO.class, receiptHandler);
        registerClass(NameDetailPacket.class, receiptHandler);
        registerClass(RecordsTotalPacket.class, receiptHandler);

        FlagHandler flagHandler = new FlagHandler();
        registerClass(ListPacketM.class, flagHandler);
        registerClass(BodyPacketL.class, flagHandler);
        registerClass(ListFlagPacket.class, flagHandler);

        registerClass(OptionalPayloadBody.class, new OptionalPayloadHandler());
        registerClass(LongAndListBody.class,new LongAndListHandler());
        registerClass(TimedListBody.class, new TimedListHandler());
        registerClass(LongListBody.class, new LongListHandler());
        registerClass(SinglePayloadBody.class, new SinglePayloadHandler());
        registerClass(SequenceListBody.class, null);
        registerClass(SessionInfoBody.class, new SessionInfoBodyHandler());
        registerClass(ConditionalPayloadBody.class, null);
        registerClass(ObjectPayloadBody.class, new ObjectPayloadHandler());

        TokenBodyHandler tokenBodyHandler = new TokenBodyHandler();
        registerClass(TokenBodyS.class, tokenBodyHandler);
        registerClass(FlagBodyR.class, tokenBodyHandler);

        registerClass(TimedBodyV.class, new TimedBodyHandler());

        registerClass(PlainPayloadBody.class, new ConditionalHandler());
        registerClass(LongValueBody.class, new LongValueHandler());
        registerClass(FlagPayloadBody.class, new FlagPayloadHandler());
        registerClass(ObjectListBody.class, new ObjectListBodyHandler());

        GroupFlagHandler groupHandleflag = new GroupFlagHandler();
        registerClass(ListPacket.class, groupHandleflag);
        registerClass(ContactBody.class, groupHandleflag);

        registerClass(ListResponse.class, new ListResponseHandler());
        registerClass(ConfigListResponse.class, null);
        registerClass(LogConfigResponse.class, new LogConfigHandler());
        registerClass(ItemResponseI.class, new ItemResponseHandler());
        registerClass(TimedResponseF.class, new TimedResponseHandler());
        registerClass(EmptyResponse.class, null);

        BytesHandler bytesHandler = new BytesHandler();
        registerClass(NamedByteResponse.class, bytesHandler);
        registerClass(NamedBytesC.class, bytesHandler);
        registerClass(TimedListResponse.class, bytesHandler);
        registerClass(com.netease.nimlib.protocol.response.bytes.BodyResponse.class, bytesHandler);
        registerClass(NamedBytesA.class, new NamedBytesHandler());

        PcsHandler pcsHandler = new PcsHandler();
        registerClass(ListL.class, pcsHandler);
        registerClass(ExtraPayloadB.class, pcsHandler);
        registerClass(ListK.class, pcsHandler);
        registerClass(ListJ.class, pcsHandler);

        CallHandler callHandler = new CallHandler();
        registerClass(RecordBase.class, callHandler);
        registerClass(RecordD.class, callHandler);
        registerClass(RecordE.class, callHandler);
        registerClass(RecordF.class, callHandler);
        registerClass(RecordI.class, callHandler);
        registerClass(RecordH.class, callHandler);
        registerClass(BodyTimestampResponse.class, callHandler);
        registerClass(ConfigResponse.class, callHandler);

        registerClass(OtherResponse.class, null);
        registerClass(UnknownResponse.class, null);
        registerClass(MemberListResponse.class, new MemberListHandler());
        registerClass(ItemResponseG.class, new ItemResponseGHandler());
        registerClass(ExtraPayloadA.class, new ExtraPayloadHandler());
        registerClass(BodyResponseH.class, new BodyResponseHandler());
        registerClass(NamedTimestampResponse.class, new NamedTimestampHandler());
        // 注册插件

        Set<Map.Entry> entries = (Set<Map.Entry>) PluginRegistry.getInstance().getResponseHandlers().entrySet();

        for (Map.Entry entry : entries) {
            // A plugin class without the annotation is skipped. A malformed code throws and leaves
            // every registration after it undone.
            registerClass((Class) entry.getKey(), (ResponseHandler) entry.getValue());
        }

        // This and the registrations that follow take precedence over any plugin that claims the
        // same codes.
        registerClass(LegacyResponse.class, null);

        registerClass(ExtraPayloadG.class, new ExtraPayloadGHandler());
        registerClass(TimestampResponseD.class, new TimestampResponseDHandler());

        HeaderHandler headerHandler = new HeaderHandler();
        registerClass(HeaderEntriesPacket.class, headerHandler);
        registerClass(TitleInfoPacket.class, headerHandler);
        registerClass(TitlePacketV.class, headerHandler);
        registerClass(TitlePacketE.class, headerHandler);

        registerClass(TitleInfoExtPacket.class,headerHandler);

        PassHandler passHandler = new PassHandler();

        registerClass(SessionFrameOne.class,passHandler);
        registerClass(SessionFrameTwo.class,passHandler);

        UnreadCountHandler unReadCountHandler = new UnreadCountHandler();
        registerClass(TimestampPacket.class,unReadCountHandler);
        registerClass(ListPacketC.class,unReadCountHandler);
        registerClass(RecordListResponse.class,unReadCountHandler);

        IndexHandler index = new IndexHandler();
        registerClass(EntriesResponse.class,index);
        registerClass(com.netease.nimlib.protocol.response.clock.ItemListResponse.class,index);

        ClockHandler clockResponse = new ClockHandler();
        registerClass(ClockResponse.class,clockResponse);
        registerClass(OffsetResponse.class,clockResponse);
        registerClass(PacketPairResponse.class,clockResponse);
        registerClass(HeaderBodyResponse.class,clockResponse);
        registerClass(ValueListResponse.class,clockResponse);

        PayloadHandler payloadResponse = new PayloadHandler();
        registerClass(PayloadResponse.class,payloadResponse);
        registerClass(CodeResponse.class,payloadResponse);
        registerClass(SinglePayloadResponse.class,payloadResponse);
        registerClass(PayloadListResponse.class,payloadResponse);

        TimeValueHandler timeValueResponse = new TimeValueHandler();
        registerClass(TimestampResponse.class,timeValueResponse);
        registerClass(RevisionResponse.class,timeValueResponse);
        registerClass(TickResponse.class,timeValueResponse);
        registerClass(KeyNoticeResponse.class,timeValueResponse);
        registerClass(KeyNoticeAckResponse.class,timeValueResponse);
        registerClass(KeyedNoticeResponse.class,timeValueResponse);
        registerClass(FlaggedListResponse.class,timeValueResponse);

        CounterRecordHandler counterRecordHandler = new CounterRecordHandler();
        registerClass(RecordResponse.class,counterRecordHandler);
        registerClass(CounterResponse.class,counterRecordHandler);
        registerClass(TimedRecordResponse.class,counterRecordHandler);

        registerClass(ContactsResponse.class, new SyncRoamMsgResponseHandler());

        // The log line is reached only when every registration above finishes without throwing.
        Logger.info("ResponseFactoryUI register handlers done");
    }

    // Registration runs on the dispatcher's executor, not in the constructor's thread.
    @Override
    protected void registerHandlers() {
        // Registration is asynchronous. Until this task runs, isRegistered, getHandler and
        // newResponse find nothing for UI keys, and lookups made meanwhile read the tables while
        // they are still being filled.
        TaskDispatcher.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                registerAll();
            }
        });
    }
}
