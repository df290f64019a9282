// Demo site script, served from /etc.clientlibs by the AEM stand-in
document.addEventListener('DOMContentLoaded', function () {
  document.body.classList.add('ready');
});
