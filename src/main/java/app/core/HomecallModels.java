package app.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The JSON models of the home call (RemoteApi.homecall), with the codecs that AppSingleton
 * registers on the mapper. The request tells the server which device, language and channels the
 * app runs with; the hidden home-call class adds its own part through AppInfoProvider.fillRequest.
 */
public final class HomecallModels {
    private HomecallModels() {
    }

    /** One channel of the session that the app reports. */
    public static class Channel {
        public String name;
    }

    public static class HomecallRequest {
        public String languageCode;
        public String countryCode;
        public String deviceBrand;
        public List<Channel> channels = new ArrayList<>();
    }

    /** The server's answer to a home call. */
    public static class HomecallResponse {
        public Result result;
    }

    public static class Result {
        public boolean success;
        public String messageId;
        public String message;
    }

    public final static class ChannelReader extends Deserializer {
        @Override
        public final Object deserialize(ValueReader reader) {
            Channel inst = new Channel();
            inst.name = reader.getStringOr("name", null);
            return inst;
        }
    }

    public final static class ChannelWriter extends Serializer {
        @Override
        public final void serialize(Object inst1, ValueWriter writer) {
            Channel inst = (Channel) inst1;
            writer.beginObject();
            writer.writeStringField("name", inst.name);
            writer.endObject();
        }
    }

    public final static class HomecallRequestReader extends Deserializer {
        @Override
        public final Object deserialize(ValueReader reader) throws IOException {
            HomecallRequest inst = new HomecallRequest();
            inst.languageCode = reader.getStringOr("languageCode", null);
            inst.countryCode = reader.getStringOr("countryCode", null);
            inst.deviceBrand = reader.getStringOr("deviceBrand", null);
            List<Channel> channels = reader.getList("channels", Channel.class);
            if (channels != null) {
                inst.channels = channels;
            }
            return inst;
        }
    }

    public final static class HomecallRequestWriter extends Serializer {
        @Override
        public final void serialize(Object inst1, ValueWriter writer) throws IOException {
            HomecallRequest inst = (HomecallRequest) inst1;
            writer.beginObject();
            writer.writeStringField("languageCode", inst.languageCode);
            writer.writeStringField("countryCode", inst.countryCode);
            writer.writeStringField("deviceBrand", inst.deviceBrand);
            writer.writeArray("channels", inst.channels, Channel.class);
            writer.endObject();
        }
    }

    public final static class HomecallResponseReader extends Deserializer {
        @Override
        public final Object deserialize(ValueReader reader) throws IOException {
            HomecallResponse inst = new HomecallResponse();
            inst.result = reader.getObject("result", Result.class);
            return inst;
        }
    }

    public final static class HomecallResponseWriter extends Serializer {
        @Override
        public final void serialize(Object inst1, ValueWriter writer) throws IOException {
            HomecallResponse inst = (HomecallResponse) inst1;
            writer.beginObject();
            writer.writeObjectField("result", inst.result, Result.class);
            writer.endObject();
        }
    }

    public final static class ResultReader extends Deserializer {
        @Override
        public final Object deserialize(ValueReader reader) {
            Result inst = new Result();
            inst.success = reader.getBooleanOr("success", Boolean.FALSE);
            inst.messageId = reader.getStringOr("messageId", null);
            inst.message = reader.getStringOr("message", null);
            return inst;
        }
    }

    public final static class ResultWriter extends Serializer {
        @Override
        public final void serialize(Object inst1, ValueWriter writer) {
            Result inst = (Result) inst1;
            writer.beginObject();
            writer.writeBooleanField("success", Boolean.valueOf(inst.success));
            writer.writeStringField("messageId", inst.messageId);
            writer.writeStringField("message", inst.message);
            writer.endObject();
        }
    }
}
