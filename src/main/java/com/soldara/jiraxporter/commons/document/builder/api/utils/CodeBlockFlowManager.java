package com.soldara.jiraxporter.commons.document.builder.api.utils;

import java.util.Stack;

/**
 * Tracks open template blocks as a stack, so the last block opened is closed first.
 */
public class CodeBlockFlowManager {

    private Stack<CodeBlock> codeBlockStack = null;

    public CodeBlockFlowManager() {
        super();
        this.codeBlockStack = new Stack<CodeBlock>();
    }

    /**
     * It just answer whether this manager is empty
     *
     * @return whether this manager is empty
     */
    public boolean isEmpty() {
        return codeBlockStack == null || codeBlockStack.size() == 0;
    }

    public void addCodeBlock(CodeBlock codeBlock) {
        codeBlockStack.push(codeBlock);
    }

    /**
     * Throws EmptyStackException when nothing is open, so check isEmpty first.
     */
    public CodeBlock removeCodeBlock() {
        return codeBlockStack.pop();
    }

}
