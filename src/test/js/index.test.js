// The order board's script (src/main/assets/html/index.html) with a stand-in document and Android bridge.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const html = fs.readFileSync(path.join(__dirname, '../../main/assets/html/index.html'), 'utf8');
const script = html.match(/<script>([\s\S]*)<\/script>/)[1];

function loadPage(myIP) {
  const elements = {};
  const calls = [];
  const page = {
    document: {getElementById: (id) => (elements[id] = elements[id] || {innerHTML: '', textContent: ''})},
    Android: {
      init: (message) => calls.push(['init', message]),
      enableSkyHttpServer: (on) => calls.push(['enableSkyHttpServer', on]) && '{"status":"done"}',
      enableSkySocket: (on) => calls.push(['enableSkySocket', on]) && '{"status":"done"}',
      getMyIP: () => JSON.stringify(myIP),
      setOrders: (json) => calls.push(['setOrders', JSON.parse(json)]) && '{"status":"done"}',
    },
  };
  vm.runInNewContext(script, page);
  return {page, elements, calls};
}

test('on load it starts both servers and shows the address or the error', () => {
  const {elements, calls} = loadPage({status: 'done', data: {serverIP: '10.0.0.5'}});
  assert.deepStrictEqual(calls.slice(1), [['enableSkyHttpServer', 'true'], ['enableSkySocket', 'true']]);
  assert.strictEqual(elements.address.textContent, '10.0.0.5');
  assert.strictEqual(loadPage({status: 'error', description: 'no ip address'}).elements.address.textContent, 'no ip address');
});

test('orders keeps the cooking and done lists and answers get_orders', () => {
  const {page, elements, calls} = loadPage({status: 'done', data: {serverIP: '10.0.0.5'}});
  const send = (command, data) => page.orders({command, data});
  send('add_order', {id: 1, status: 'cooking', time: '12:30', date: '2026-12-17'});
  send('add_order', {id: 2, status: 'cooking', time: '12:31', date: '2026-12-17'});
  send('add_order', {id: 3, status: 'cooking', time: '12:32', date: '2026-12-17'});
  send('edit_order', {id: 2, status: 'done'});
  send('remove_order', {id: 3});
  assert.strictEqual(elements.cooking.innerHTML, '<li>1</li>');
  assert.strictEqual(elements.done.innerHTML, '<li>2</li>');

  send('get_orders', {});
  assert.deepStrictEqual(calls.pop(), ['setOrders', {
    cooking: [{id: 1, status: 'cooking', time: '12:30', date: '2026-12-17'}],
    done: [{id: 2, status: 'done', time: '12:31', date: '2026-12-17'}],
  }]);

  send('clear_orders');
  assert.strictEqual(elements.cooking.innerHTML + elements.done.innerHTML, '');
});
