<#ftl output_format="HTML">
<label for="systemKey">${message["enterprise.console.label.license.systemKey"]}</label>
<input type="text" id="systemKey" name="systemKey" value="${systemKey!}">
