package com.soldara.jiraxporter.commons.document.builder.api.utils;

/**
 * Pairs the prefix that opens a template block with the exact tag that closes it.
 */
public class CodeBlock {
    
    /**
     * This is the start tag to define a code block
     */
    private String startBlockDef;

    /**
     * This is the end toke to end a block
     */
    private String endBlockDef;

    public CodeBlock(String startBlockDef, String endBlockDef) {
        super();
        this.startBlockDef = startBlockDef;
        this.endBlockDef = endBlockDef;
    }

    public String getStartBlockDef() {
        return startBlockDef;
    }

    public String getEndBlockDef() {
        return endBlockDef;
    }

}
