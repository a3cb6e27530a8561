// Stand-in for the Parse SDK's ParseFile: its bytes are saved by ParseBackend and read back from a file: URL.
package com.parse;

public class ParseFile {
    private final byte[] mData;
    private String mUrl;

    public ParseFile(byte[] data) {
        mData = data;
    }

    public void save() throws ParseException {
        mUrl = ParseBackend.saveFile(mData);
    }

    public String getUrl() {
        return mUrl;
    }
}
