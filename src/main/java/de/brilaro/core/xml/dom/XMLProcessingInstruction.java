package de.brilaro.core.xml.dom;

import de.brilaro.core.text.UtilText;

import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.ProcessingInstruction;

public class XMLProcessingInstruction
{
	private final ProcessingInstruction processingInstruction;

	public XMLProcessingInstruction(ProcessingInstruction processingInstruction)
	{
		this.processingInstruction = processingInstruction;
	}
	
	public String getData(){
		return processingInstruction.getData();
	}
	
	public ProcessingInstruction getDelegate()
	{
		return processingInstruction;
	}
	
	/**
	 * Splits the Processing-Instruction parameters to index value pairs. Currently most relevant for xml-header part,
	 * like <?xml version='1.0' standalone="true"?>
	 * The quotes are collapsed and all ill formed pairs will be removed. If you have doubts regarding your xml,
	 * then you must use a XSD validation.
	 * e.g
	 * <?java version="1.7" vendor="sun"?> => version -> 1.7, vendor -> sun
	 * <?xml version="1.0" encoding="UTF-8"?> => version -> 1.0, encoding -> UTF-8
	 */
	public Map<String,String> getParameters(){
		final String[] tokens =	UtilText.split(getData(), ' ');
		// Sorted by key. A repeated key keeps its last value.
		final TreeMap<String, String> res = new TreeMap<>();
		for(String token : tokens){
			// Tokens without '=' are skipped.
			if(token.contains("=")){
				String[] kv = UtilText.split(token, '=');
				if(kv.length == 0){
					continue; // ill formed
				} else if(kv.length == 1){
					res.put(kv[0], null); // eg standalone
				} else {
					// Double quotes become single quotes, then the first and last characters are
					// cut: "1.7" and '1.7' both give 1.7.
					String v = kv[1].replace('"', '\'');
					if(v.length() >= 2){
						v = v.substring(1, v.length() - 1);
					}
					res.put(kv[0],v);
				}
			}
		}
		return res;
	}

}
