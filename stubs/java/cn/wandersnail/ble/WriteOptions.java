/*
 * Stand-in for the EasyBLE library (cn.wandersnail:easyble-x), which no registry here serves:
 * only the members this app calls, over Android's own Bluetooth LE API.
 */
package cn.wandersnail.ble;

public class WriteOptions {
    final int packageWriteDelayMillis;
    final int requestWriteDelayMillis;
    final int packageSize;
    final boolean waitWriteResult;
    final int writeType;

    private WriteOptions(Builder builder) {
        packageWriteDelayMillis = builder.packageWriteDelayMillis;
        requestWriteDelayMillis = builder.requestWriteDelayMillis;
        packageSize = builder.packageSize;
        waitWriteResult = builder.waitWriteResult;
        writeType = builder.writeType;
    }

    public static class Builder {
        private int packageWriteDelayMillis;
        private int requestWriteDelayMillis;
        private int packageSize = 20;
        private boolean waitWriteResult = true;
        private int writeType = 2;

        public Builder setPackageWriteDelayMillis(int millis) {
            packageWriteDelayMillis = millis;
            return this;
        }

        public Builder setRequestWriteDelayMillis(int millis) {
            requestWriteDelayMillis = millis;
            return this;
        }

        public Builder setPackageSize(int size) {
            packageSize = size;
            return this;
        }

        public Builder setWaitWriteResult(boolean wait) {
            waitWriteResult = wait;
            return this;
        }

        public Builder setWriteType(int type) {
            writeType = type;
            return this;
        }

        public WriteOptions build() {
            return new WriteOptions(this);
        }
    }
}
