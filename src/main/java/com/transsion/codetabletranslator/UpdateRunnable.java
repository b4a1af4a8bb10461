package com.transsion.codetabletranslator;

/**
 * Loads the table, and asks for an update when needed, off the caller's thread (the async init).
 */
public class UpdateRunnable implements Runnable {
    private CodeTable codeTable;

    public UpdateRunnable(CodeTable codeTable) {
        this.codeTable = codeTable;
    }

    @Override
    public void run() {
        codeTable.loadCodeTable();
    }
}
