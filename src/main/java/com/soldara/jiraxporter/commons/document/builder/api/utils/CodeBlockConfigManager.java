/*
 * Keeps a fixed set of template code-block delimiters, built once in a static initializer, and
 * answers lookups against it: which block a definition opens, which blocks an end tag can close,
 * and whether a string is an end tag. Every caller shares the one instance through getInstance,
 * and the lists are returned directly.
 */
package com.soldara.jiraxporter.commons.document.builder.api.utils;

import com.soldara.jiraxporter.commons.document.builder.api.exceptions.XporterRuntimeException;

import java.util.ArrayList;
import java.util.List;

public final class CodeBlockConfigManager {

    /**
     * this is my static singleton instance
     */
    private static CodeBlockConfigManager instance;

    private List<CodeBlock> codeBlockConfig;

    /**
     * List all tags that represents a end of block definition
     */
    private List<String> endBlocks;

    static {
        try {
            instance = new CodeBlockConfigManager();
            instance.init();
        } catch (Exception e) {
            // If this fails, class initialization fails, so getInstance cannot be reached without
            // a filled configuration.
            throw new XporterRuntimeException("Exception occured in creating singleton instance", e);
        }
    }

    private CodeBlockConfigManager() {

    }

    public static CodeBlockConfigManager getInstance() {
        return instance;
    }

    private void init() {
        codeBlockConfig = new ArrayList<CodeBlock>();
        codeBlockConfig.add(new CodeBlock("&{for issues", "&{end}"));
        codeBlockConfig.add(new CodeBlock("#{for", "#{end}"));
        // "#{end}" closes both "#{for" and "#{if", so endCodeBlockLookUp("#{end}") returns two
        // blocks, while "&{end}" returns one.
        codeBlockConfig.add(new CodeBlock("#{if", "#{end}"));

        endBlocks = new ArrayList<String>();
        endBlocks.add("#{end}");
        endBlocks.add("&{end}");
    }

    public List<CodeBlock> getConfig() {
        return codeBlockConfig;
    }

    public List<CodeBlock> endCodeBlockLookUp(String endBlock) {
        List<CodeBlock> result = new ArrayList<CodeBlock>();
        for (CodeBlock codeBlock : getConfig()) {
            if (codeBlock.getEndBlockDef().equals(endBlock)) {
                result.add(codeBlock);
            }
        }
        return result;
    }

    public CodeBlock codeBlockLookUp(String codeBlockDef) {
        for (CodeBlock codeBlock : getConfig()) {
            // Blocks are tried in list order. A definition that also ends with its own end tag,
            // such as "#{if x}#{end}", opens no block and gives null.
            if (codeBlockDef != null && codeBlockDef.startsWith(codeBlock.getStartBlockDef()) && !codeBlockDef.endsWith(codeBlock.getEndBlockDef())) {
                return codeBlock;
            }
        }
        return null;
    }

    public boolean isEndBlock(String endBlock) {
        for (String endCodeBlock : endBlocks) {
            if (endCodeBlock.equals(endBlock)) {
                return true;
            }
        }
        return false;
    }
}
