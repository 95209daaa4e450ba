/*
 * Holds a repeated list of ItemMessage entries in a protocol-buffer-style lite message, together
 * with the raw bytes of any unrecognised fields. Messages are built either by parsing a
 * CodedInput, through PARSER or the stream constructor, or through Builder. The builder merges
 * lists copy-on-write and freezes them in buildPartial. Bit 0 of a bit field records whether the
 * current list is a private mutable ArrayList, so a list shared with a built message is never
 * changed in place. Serialized size and the initialized check are computed lazily and memoized.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ItemListMessage extends LiteMessage implements ProtoMessageOrBuilder {
    /**
     * Shared empty instance; mergeFrom compares against it by identity to skip merging.
     */
    public static final ItemListMessage DEFAULT_INSTANCE;
    public static BaseParser PARSER;
    /**
     * Tri-state cache: -1 not yet computed, 0 false, 1 true.
     */
    public byte memoizedIsInitialized;
    /**
     * -1 means not yet computed.
     */
    public int memoizedSerializedSize;
    public List<ItemMessage> items;
    public final ByteSequence unknownFields;

    public static final class Builder extends LiteMessage.Builder implements ProtoMessageOrBuilder {
        /**
         * Bit 0 set means items is an ArrayList owned only by this builder and may be appended to
         * directly.
         */
        public int bitField0;
        public List<ItemMessage> items;

        public Builder() {
            this.items = Collections.emptyList();
        }

        @Override
        public final ProtoMessage build() {
            ItemListMessage message = buildPartial();
            if (message.isInitialized()) {
                return message;
            }
            // Thrown when any contained item reports it is not initialized; buildPartial skips
            // this check.
            throw new IncompleteMessageException();
        }

        @Override
        public final Object clone() {
            Builder builder = new Builder();
            // buildPartial freezes this builder's list, so the clone and the original both copy
            // before their next append.
            builder.mergeFrom(buildPartial());
            return builder;
        }

        @Override
        public final LiteMessage.Builder copy() {
            Builder builder = new Builder();
            builder.mergeFrom(buildPartial());
            return builder;
        }

        @Override
        public final LiteMessage.Builder mergeFrom(LiteMessage message) {
            // The cast fails with ClassCastException if a different message type is passed.
            mergeFrom((ItemListMessage) message);
            return this;
        }

        @Override
        public final ProtoMessage.Builder mergeFrom(CodedInput input, ExtensionRegistry extensionRegistry) throws InvalidMessageException {
            parsePartialFrom(input, extensionRegistry);
            return this;
        }

        @Override
        public final AbstractProtoMessage.Builder mergeFromStream(CodedInput input, ExtensionRegistry extensionRegistry) throws InvalidMessageException {
            parsePartialFrom(input, extensionRegistry);
            return this;
        }

        public final ItemListMessage buildPartial() {
            ItemListMessage message = new ItemListMessage(this);
            // An owned mutable list is wrapped read-only and the bit cleared, so a later merge
            // copies it rather than changing the list now held by the built message.
            if ((this.bitField0 & 1) == 1) {
                this.items = Collections.unmodifiableList(this.items);
                this.bitField0 &= -2;
            }
            message.items = this.items;
            return message;
        }

        public final Builder parsePartialFrom(CodedInput input, ExtensionRegistry extensionRegistry) throws InvalidMessageException {
            ItemListMessage unfinished = null;
            try {
                try {
                    Objects.requireNonNull(ItemListMessage.PARSER);
                    ItemListMessage parsed = new ItemListMessage(input, extensionRegistry);
                    mergeFrom(parsed);
                    return this;
                } catch (InvalidMessageException e) {
                    // The stream constructor attaches the partly parsed message to the exception.
                    unfinished = (ItemListMessage) e.unfinishedMessage;
                    throw e;
                }
            } catch (Throwable th) {
                // Whatever was parsed before the failure is merged into this builder before the
                // exception propagates, so the builder keeps the partial data.
                if (unfinished != null) {
                    mergeFrom(unfinished);
                }
                throw th;
            }
        }

        public final Builder mergeFrom(ItemListMessage message) {
            if (message == ItemListMessage.DEFAULT_INSTANCE) {
                return this;
            }
            // An empty incoming list leaves items untouched.
            if (!message.items.isEmpty()) {
                if (this.items.isEmpty()) {
                    // When this builder has nothing yet, the incoming list is shared rather than
                    // copied, and bit 0 is cleared so the next append copies it first.
                    this.items = message.items;
                    this.bitField0 &= -2;
                } else {
                    // Before appending, a list that may be shared is copied into a private
                    // ArrayList exactly once.
                    if ((this.bitField0 & 1) != 1) {
                        this.items = new ArrayList<>(this.items);
                        this.bitField0 |= 1;
                    }
                    this.items.addAll(message.items);
                }
            }
            // Unknown bytes accumulate in merge order.
            this.unknownFields = this.unknownFields.concat(message.unknownFields);
            return this;
        }
    }

    static {
        ItemListMessage itemListMessage = new ItemListMessage();
        DEFAULT_INSTANCE = itemListMessage;
        itemListMessage.items = Collections.emptyList();
        PARSER = new BaseParser() {
            @Override
            public final Object parsePartialFrom(CodedInput input, ExtensionRegistry extensionRegistry) throws InvalidMessageException {
                return new ItemListMessage(input, extensionRegistry);
            }
        };
    }

    /**
     * Reads tags until end of input or a field the skipper reports as ending, collecting items and
     * copying every other field into the unknown-field buffer.
     */
    public ItemListMessage(CodedInput input, ExtensionRegistry extensionRegistry) throws InvalidMessageException {
        this.memoizedIsInitialized = (byte) -1;
        this.memoizedSerializedSize = -1;
        boolean done = false;
        this.items = Collections.emptyList();
        ByteSequence.Output unknownFieldsOutput = new ByteSequence.Output();
        CodedOutput unknownFieldsCodedOutput = CodedOutput.newInstance(unknownFieldsOutput, 1);
        int mutableBits = 0;
        try {
            while (!done) {
                int tag = input.readTag();
                // A tag of 0 marks the end of input and stops the loop.
                if (tag != 0) {
                    // Tag 10 is field number 1 with the length-delimited wire type (1 << 3 | 2),
                    // which is how each nested item is encoded.
                    if (tag == 10) {
                        if ((mutableBits & 1) != 1) {
                            this.items = new ArrayList<>();
                            mutableBits |= 1;
                        }
                        this.items.add(input.readMessage(ItemMessage.PARSER, extensionRegistry));
                        continue;
                    }
                    // A false return from skipField also ends parsing.
                    if (input.skipField(tag, unknownFieldsCodedOutput)) {
                        continue;
                    }
                }
                done = true;
            }
        } catch (InvalidMessageException e) {
            // The partly filled message is attached so Builder.parsePartialFrom can keep it.
            e.unfinishedMessage = this;
            throw e;
        } catch (IOException e) {
            InvalidMessageException exception = new InvalidMessageException(e.getMessage());
            exception.unfinishedMessage = this;
            throw exception;
        } finally {
            // This runs on both success and failure, so even an unfinished message has a read-only
            // list and its unknown fields set.
            if ((mutableBits & 1) == 1) {
                this.items = Collections.unmodifiableList(this.items);
            }
            try {
                unknownFieldsCodedOutput.flush();
            } catch (IOException ignored) {
            } finally {
                this.unknownFields = unknownFieldsOutput.toByteSequence();
            }
        }
    }

    @Override
    public final int getSerializedSize() {
        int size = this.memoizedSerializedSize;
        // Messages are immutable after construction, so the first computed size is reused.
        if (size != -1) {
            return size;
        }
        int itemsSize = 0;
        for (int index = 0; index < this.items.size(); index++) {
            // Each entry is sized with its field-1 tag and length prefix included.
            itemsSize += CodedOutput.computeMessageSize(1, this.items.get(index));
        }
        int serializedSize = this.unknownFields.size() + itemsSize;
        this.memoizedSerializedSize = serializedSize;
        return serializedSize;
    }

    public ItemListMessage(LiteMessage.Builder builder) {
        super(builder);
        this.memoizedIsInitialized = (byte) -1;
        this.memoizedSerializedSize = -1;
        this.unknownFields = builder.unknownFields;
    }

    @Override
    public final boolean isInitialized() {
        byte state = this.memoizedIsInitialized;
        if (state == 1) {
            return true;
        }
        if (state == 0) {
            return false;
        }
        // An empty list counts as initialized; the first uninitialized item caches false.
        for (int i = 0; i < this.items.size(); i++) {
            if (!this.items.get(i).isInitialized()) {
                this.memoizedIsInitialized = (byte) 0;
                return false;
            }
        }
        this.memoizedIsInitialized = (byte) 1;
        return true;
    }

    @Override
    public final ProtoMessage.Builder newBuilderForType() {
        return new Builder();
    }

    @Override
    public final void writeTo(CodedOutput output) {
        // Computes and caches the size before writing; the result itself is not used here.
        getSerializedSize();
        for (int i = 0; i < this.items.size(); i++) {
            output.writeMessage(1, this.items.get(i));
        }
        // Unknown fields are written after the known items, in the order they were collected.
        output.writeRawBytes(this.unknownFields);
    }

    @Override
    public final ProtoMessage.Builder toBuilder() {
        Builder builder = new Builder();
        builder.mergeFrom(this);
        return builder;
    }

    public ItemListMessage() {
        this.memoizedIsInitialized = (byte) -1;
        this.memoizedSerializedSize = -1;
        // Items stay null here; the static block and Builder.buildPartial assign the list
        // afterwards.
        this.unknownFields = ByteSequence.EMPTY;
    }
}
