<#ftl output_format="HTML">
<p>${message["enterprise.console.label.license.systemKey"]}: ${systemKey!}</p>
<p>${message["enterprise.console.label.license.licensedNodes"]}: ${status.licensed?size}</p>
<#if showNodes??>
<ul>
<#list status.licensed as node>
    <li>${node}</li>
</#list>
</ul>
</#if>
